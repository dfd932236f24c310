/*
 * Lists recent geo feedback without a presenter of its own. getGeoReports finds the
 * MainGeoReportFragment by its canonical-name tag and, if it implements IFeedbackDataObservable,
 * asks it to refresh. The refreshed list comes back through deliverFeedIncidents, which this
 * fragment receives as a FeedbackObserver. An analytics open event is logged when the fragment is
 * unhidden, or when it resumes while visible.
 */
package pro.theboard.common.fragments.feedback.georeport.feed

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.fragments.feedback.AbstractMainFeedbackFragment
import pro.theboard.common.fragments.feedback.IFeedbackDataObservable
import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.utils.extensions.findFragmentByTag

class ListGeoFeedbacksFragment : AbstractListGeoFeedbackFragment(), AbstractMainFeedbackFragment.FeedbackObserver<ServiceList> {

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AnaliticsEventHelper().open311RecentOpened()
            // If items are already loaded when the fragment is revealed, the loading indicator is
            // hidden at once.
            if (geoReportAdapter.itemCount > 0) {
                hideLoading()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isVisible) {
            AnaliticsEventHelper().open311RecentOpened()
        }
    }

    override fun getGeoReports() {
        val activity = activity
        var fragment: Fragment? = null
        if (activity != null) {
            fragment = activity.findFragmentByTag(MainGeoReportFragment::class.java.canonicalName)
        }
        // If there is no activity, or no fragment has that tag, the null fails the is check and
        // nothing is refreshed.
        if (fragment is IFeedbackDataObservable) {
            fragment.refreshFeedbackList()
        }
    }

    override fun deliverFeedIncidents(feedList: List<ServiceList>, totalCount: Int) {
        // totalCount is not used; only the list replaces the adapter data.
        updateGeoReportsCollection(feedList)
    }

    override fun deliverFeedback(feedback: ServiceList) {
        //nothing to do here
    }

    override fun adaptViewFragmentView(view: View) {
        //nothing to do here
    }

    companion object {

        /**
         * The bundle may be null, and it becomes the fragment arguments unchanged.
         */
        fun newInstance(bndl: Bundle?): ListGeoFeedbacksFragment {
            return ListGeoFeedbacksFragment().apply {
                this.arguments = bndl
            }
        }
    }
}
