/*
 * Hosts the geo report feed with a list tab and a map tab, and feeds both from one shared
 * feedbacks list. Every reload goes through refreshFeedbackList, which hands a bundle with the
 * jurisdiction id and network state to the presenter created in onCreate. The presenter answers
 * through onReportsReceive, which replaces feedbacks and pushes them to the visible child.
 * Switching tabs hides the other child, reuses or creates the target by its tag, and reloads.
 * Results from child screens arrive in receiveResult and can mark favourites or trigger a reload.
 */
package pro.theboard.common.fragments.feedback.georeport

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.fragments.feedback.AbstractMainFeedbackFragment
import pro.theboard.common.fragments.feedback.georeport.feed.FavouriteGeoReportsFragment
import pro.theboard.common.fragments.feedback.georeport.feed.ListGeoFeedbacksFragment
import pro.theboard.common.fragments.feedback.georeport.feed.MapGeoReportsFragment
import pro.theboard.common.fragments.feedback.georeport.feed.OwnerGeoReportsFragment
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.presenters.GeoReportPresenter
import pro.theboard.network.presenters.views.GeoReportView
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.setDisplayHomeAsUp
import pro.theboard.utils.extensions.showActionBar

import timber.log.Timber

class MainGeoReportFragment : AbstractMainFeedbackFragment<ServiceList>(), GeoReportView{

    private var presenter: GeoReportPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before onViewCreated, because refreshFeedbackList there dereferences it with
        // !!.
        presenter = GeoReportPresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.showActionBar()
        setTitle(getSydaLioString(R.string.geo_report_title))
        refreshFeedbackList()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setTitle(getSydaLioString(R.string.geo_report_title))
            refreshFeedbackList()
        }
    }

    override fun onListTabSelected() {
        // The map child is looked up by MapGeoReportsFragment.TAG and the list child by its
        // canonical class name, matching the tags each gets when attached.
        hideFragment(activity!!.supportFragmentManager.findFragmentByTag(MapGeoReportsFragment.TAG))
        attachListFragment()
        refreshFeedbackList()
        AnaliticsEventHelper().open311RecentClicked()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.menu_geo_report, menu)
        Sydalio.localizeMenu(inflater, R.menu.menu_geo_report, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        val savedItem = menu!!.findItem(R.id.saved_item)
        // Both items are made visible every time the menu is prepared.
        savedItem.isVisible = true

        val favouritesItem = menu.findItem(R.id.favourite_item)
        favouritesItem.isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.saved_item -> { openSavedReports() }
            R.id.favourite_item -> { openFavouriteReports() }
            else -> {
            }
        }
        // Both menu actions still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun openSavedReports() {
        val fragment= OwnerGeoReportsFragment()
        activity?.let{ it.addFragment(fragment, OwnerGeoReportsFragment::class.java.canonicalName, true)}
    }

    private fun openFavouriteReports() {
        val fragment= FavouriteGeoReportsFragment()
        activity?.let{ it.addFragment(fragment, FavouriteGeoReportsFragment::class.java.canonicalName, true)}
    }

    override fun getListTabTitle(): String {
        return getSydaLioString(R.string.geo_report_segment_list)
    }

    override fun getMapTabTitle(): String {
        return getSydaLioString(R.string.geo_report_segment_map)
    }

    /**
     * Each check reads its own keys, so one bundle can add a report, reset favourites and update a
     * favourite in a single pass, in that order.
     */
    override fun receiveResult(bndl: Bundle?) {
        bndl?.let {
            checkNewReport(it)
            checkFavouriteReset(it)
            checkFavouriteUpdate(it)
        }
    }

    private fun checkNewReport(bndl: Bundle) {
        if (bndl.getBoolean("service_feedback")) {
            activity?.let { it.setDisplayHomeAsUp(false) }
            refreshFeedbackList()
        }
    }

    private fun checkFavouriteReset(bndl: Bundle) {
        if (bndl.getBoolean(FavouriteGeoReportsFragment.FAVOURITE_RESET, false)) {
            if (isNetworkAvailble()) {
                refreshFeedbackList()
            } else {
                // Without network the reload is posted to run 100 ms later on the current thread's
                // looper instead of at once.
                Handler().postDelayed({ refreshFeedbackList() }, 100)
            }
        }
    }

    // Applies the favourite flag to the matching reports and reloads the list
    private fun checkFavouriteUpdate(bndl: Bundle) {
        if (bndl.containsKey("pro.theboard.hyvinka_favourite") && bndl.containsKey("service_list_id")) {
            val reportId = bndl.getString("service_list_id")
            val favourite = bndl.getBoolean("pro.theboard.hyvinka_favourite")
            // Report ids are compared as strings; when none matches, nothing changes locally but
            // the list is still reloaded.
            feedbacks.filter { it.getId() == reportId }.forEach{ it.setFavourite(favourite) }

            if (isNetworkAvailble()) {
                refreshFeedbackList()
            } else {
                Handler().postDelayed({ refreshFeedbackList() }, 100)
            }
        }
    }

    override fun onMapTabSelected() {
        hideFragment(activity!!.supportFragmentManager.findFragmentByTag(ListGeoFeedbacksFragment::class.java.canonicalName))
        attachMapFragment()
        refreshFeedbackList()
        AnaliticsEventHelper().open311RecentOnMapClicked()
    }

    override fun attachMapFragment() {
        val activeFragment = activity!!.supportFragmentManager.findFragmentByTag(MapGeoReportsFragment.TAG)
        // The first attach builds the child from a snapshot of the current feedbacks; later
        // attaches reuse it and push feedbacks and totalCount to it directly.
        if (activeFragment == null) {
            val bundle = assembleFeedMetadata()
            attachFragment(MapGeoReportsFragment.newInstance(bundle), MapGeoReportsFragment.TAG)
        } else {
            updateActiveFragmentInstance(activeFragment)
            showFragment(activeFragment)
            (activeFragment as FeedbackObserver<ServiceList>).deliverFeedIncidents(feedbacks, totalCount)
        }
    }

    override fun attachListFragment() {
        val active = activity?.findFragmentByTag(ListGeoFeedbacksFragment::class.java.canonicalName)
        if (active == null) {
            val bundle = assembleFeedMetadata()
            attachFragment(ListGeoFeedbacksFragment.newInstance(bundle), ListGeoFeedbacksFragment::class.java.canonicalName)
        } else {
            updateActiveFragmentInstance(active)
            showFragment(active)
            (active as FeedbackObserver<ServiceList>).deliverFeedIncidents(feedbacks, totalCount)
            // An existing child that already has data stops its loading indicator at once; with no
            // feedbacks yet the indicator is left as it is.
            if (feedbacks.size > 0) hideLoading()
        }
    }

    private fun assembleFeedMetadata(): Bundle {
        val bundle = Bundle()
        // The child gets a separate ArrayList holding the same items, under the service_feedback
        // key.
        bundle.putParcelableArrayList("service_feedback", ArrayList(feedbacks))
        return bundle
    }

    override fun showLoading() {
        val activeFragment = activeFeedFragment
        // Without network the loading indicator is not shown at all.
        activeFragment?.let { if(isNetworkAvailble()) it.showLoading() }
    }

    override fun hideLoading() {
        activeFeedFragment?.let { it.hideLoading() }
    }

    override fun showError(message: String?) {
        Timber.e(message)
        activeFeedFragment?.let { it.showError(message) }
    }

    override fun context(): Activity = activity!!

    override fun onReportsReceive(list: List<ServiceList>?) {
        // The list is cleared before the non-null assertion runs, so a null list leaves feedbacks
        // empty and then throws.
        feedbacks.clear()
        feedbacks.addAll(list!!)
        totalCount = list.size
        deliverFeedbacksToActiveFragment()
    }

    override fun handleNetwork(isNetworkActive: Boolean?) {
        super.handleNetwork(isNetworkActive)
        // Every network state change, going offline included, triggers a reload.
        refreshFeedbackList()
    }

    override fun refreshFeedbackList() {
        val bundle = Bundle()
        bundle.putString("pro.theboard.hyvinka_jurisdiction_id", Account.getAccountSettings().getOpen311ReportSettings().getJurisdictionId())
        // The key is named is_network_broken but holds the result of isNetworkAvailble.
        bundle.putBoolean("is_network_broken", isNetworkAvailble())
        presenter!!.getServiceRequestList(bundle)
    }

    override fun getFeedbackList(startPosition: Int, limit: Int) {

    }

    companion object {
        const val TAG = "report_main_fragment"

        /**
         * Stores the bundle as the fragment's arguments, so the framework keeps it when it
         * recreates the fragment.
         */
        fun getInstance(bndl: Bundle): MainGeoReportFragment {
            val fragment = MainGeoReportFragment()
            fragment.arguments = bndl
            return fragment
        }
    }
}
