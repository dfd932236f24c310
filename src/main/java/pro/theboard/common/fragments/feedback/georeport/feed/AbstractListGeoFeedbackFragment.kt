/*
 * Shows a list of geo reports in a swipe-to-refresh recycler and leaves loading the data to
 * subclasses. After creating the view, subclasses implement getGeoReports and pass results to
 * updateGeoReportsCollection, and the BaseLoadDataView callbacks switch the progress and empty
 * containers according to the adapter's item count. Removing a favourite first asks for
 * confirmation, then sends a bundle to the submit presenter, reloads the list and hands the same
 * bundle to three fragment tags through deliverResult. The floating button opens the report
 * submission flow and is shown only when an Open311 API key is set.
 */
package pro.theboard.common.fragments.feedback.georeport.feed

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.common.fragments.adapter.GeoReportAdapter
import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.common.fragments.feedback.georeport.details.GeoReportDescriptionFragment
import pro.theboard.common.fragments.feedback.georeport.details.new_report.GeoReportServiceSubmitFragment
import pro.theboard.common.fragments.feedback.georeport.details.new_report.GeoReportSubmitFragment
import pro.theboard.common.fragments.feedback.incidents.feed.DividerIncidentsDecoration
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.data.models.settings.OpenReportSettings
import pro.theboard.network.presenters.GeoReportSubmitPresenter
import pro.theboard.network.presenters.views.BaseLoadDataView
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.deliverResult

abstract class AbstractListGeoFeedbackFragment : BaseBoardFragment(), OnSaveInstanceStateListener,
    GeoReportAdapter.OnItemClickListener,
    GeoReportAdapter.OnFavouriteClickListener,
    BaseLoadDataView {

    /**
     * Created with the fragment rather than the view, so it outlives view recreation; its
     * itemCount decides whether the progress and empty containers appear.
     */
    protected val geoReportAdapter: GeoReportAdapter = GeoReportAdapter()
    /**
     * Assigned in initializeGeoReportList; reading it before that throws.
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Lazy, so the presenter is built on the first favourite removal.
     */
    protected val submitPresenter: GeoReportSubmitPresenter by lazy { GeoReportSubmitPresenter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_georeport, container, false)
        // The subclass hook runs on the freshly inflated view, before any wiring in onViewCreated.
        adaptViewFragmentView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { onFabClick() }
        showFabButton()
        requireView().findViewById<Button>(R.id.tryAgainButton).setOnClickListener { tryAgain() }
        // The list setup comes last and registers the refresh and scroll listeners, so any of them
        // can call getGeoReports or showFabButton from here on.
        initializeGeoReportList()
    }

    /**
     * When the fragment is hidden the button always hides; when it is shown again the API key rule
     * is applied once more.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
        } else {
            showFabButton()
        }
    }

    private fun showFabButton() {
        // With an empty or null key nothing happens, so the button stays in whatever state it
        // already has.
        if (!TextUtils.isEmpty(Account.getAccountSettings().getOpen311ReportSettings().apiKey)) {
            requireView().findViewById<FloatingActionButton>(R.id.fab).show()
        }
    }

    override fun showLoading() {
        // Every view change here is guarded by isVisible, so calls made while the fragment is
        // hidden change nothing.
        if (isVisible) {
            requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.GONE
            // The full-screen progress is only for a first load. For example, during a
            // pull-to-refresh, or with 10 items already listed, it stays hidden and the existing
            // list remains.
            if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing &&
                geoReportAdapter.itemCount == 0
            ) {
                requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility = View.VISIBLE
            }
        }
    }

    override fun hideLoading() {
        if (isVisible) {
            requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility = View.GONE
            // Stops the pull-to-refresh spinner as well, so one call ends either kind of load.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * The message is not used. The empty container appears only when there are no items, so an
     * error after data has loaded leaves the list visible.
     */
    override fun showError(message: String?) {
        if (isVisible) {
            requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility = View.GONE
            if (geoReportAdapter.itemCount == 0)
                requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.VISIBLE
        }
    }

    override fun context(): Activity {
        // Throws when the fragment is not attached to an activity.
        return activity!!
    }

    override fun restoreInstanceDate(bundle: Bundle?) {}

    override fun saveInstanceData(): Bundle {
        // No list state is saved; the shared empty bundle is returned.
        return Bundle.EMPTY
    }

    /**
     * Subclasses fetch their reports here. It is called by the retry button, by pull-to-refresh
     * and after a favourite is removed.
     */
    abstract fun getGeoReports()

    /**
     * Remove from favourite section.
     */
    override fun onFavouriteClick(id: String, state: Boolean) {
        // Only the positive button removes the favourite; cancelling dismisses the dialog and
        // leaves the list as it is.
        val dialog = AlertDialog.Builder(activity!!)
            .setMessage(getSydaLioString(R.string.geo_report_favourites_delete_warning))
            .setTitle(getSydaLioString(R.string.geo_report_favourites_confirm_alert))
            .setPositiveButton(getSydaLioString(R.string.button_delete)) { _, _ -> removeFromFavourites(id, state) }
            .setNegativeButton(getSydaLioString(R.string.cancel)) { dialogInterface, _ -> dialogInterface!!.dismiss() }
            .create()

        // The button colours are set in the show listener because the dialog's buttons can only be
        // fetched once it is showing.
        dialog.setOnShowListener { dialogInterface ->
            val color = ContextCompat.getColor(activity!!, R.color.colorAccent)
            (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
            dialogInterface.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
        }
        dialog.show()
    }

    /**
     * The adapter's state flag is passed on unchanged. The presenter call comes before the reload,
     * and the same bundle is then delivered to the other lists.
     */
    private fun removeFromFavourites(id: String, state: Boolean) {
        val bundle = Bundle()
        bundle.putString("service_list_id", id)
        bundle.putBoolean("pro.theboard.hyvinka_favourite", state)
        submitPresenter.addGeoReportToFavourite(bundle)
        getGeoReports()
        broadcastDeliverResult(bundle)
    }

    /**
     * The bundle is delivered once per tag, including the main, favourite and owner lists.
     */
    private fun broadcastDeliverResult(bundle: Bundle) {
        activity?.deliverResult(MainGeoReportFragment::class.java.canonicalName, bundle)
        activity?.deliverResult(FavouriteGeoReportsFragment::class.java.canonicalName, bundle)
        activity?.deliverResult(OwnerGeoReportsFragment::class.java.canonicalName, bundle)
    }

    /**
     * Open service list details fragment section for selected service list item.
     */
    override fun onItemClick(item: ServiceList?) {
        // A null item is still put into the bundle, and the details fragment is opened anyway.
        val bundle = Bundle()
        bundle.putParcelable("service_feedback", item)
        openIncidentDetails(bundle)
    }

    private fun openIncidentDetails(bundle: Bundle) {
        val serviceListFragment = GeoReportDescriptionFragment.newInstance(bundle)
        activity?.addFragment(
            serviceListFragment, GeoReportDescriptionFragment::class.java.canonicalName, true
        )
    }

    private fun tryAgain() {
        getGeoReports()
    }

    /**
     * Each call adds another scroll listener and divider decoration, so this should run once per
     * view.
     */
    protected fun initializeGeoReportList() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(getOnRefreshListener())
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.swipe_refresh_layout_color)
        requireView().findViewById<RecyclerView>(R.id.reportList).addOnScrollListener(getRecycleOnScrollListener())
        geoReportAdapter.setItemClickListener(this)
        geoReportAdapter.setItemFavouriteClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.reportList).adapter = geoReportAdapter
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.reportList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.reportList).addItemDecoration(DividerIncidentsDecoration())
    }

    private fun getOnRefreshListener(): SwipeRefreshLayout.OnRefreshListener {
        return SwipeRefreshLayout.OnRefreshListener {
            getGeoReports()
        }
    }

    protected fun updateGeoReportsCollection(feedList: List<ServiceList>) {
        geoReportAdapter.updateCollection(feedList)
        hideLoading()
        updateEmptyViewState()
    }

    private fun getRecycleOnScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling up or not at all (dy <= 0) shows the button, still subject to the API
                // key rule. Scrolling down, for example dy = 12, always hides it.
                if (dy <= 0 && isVisible)
                    showFabButton()
                else
                    requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops the button comes back, without the isVisible check that
                // onScrolled uses.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    showFabButton()
            }
        }
    }

    protected fun onFabClick() {
        // Proceeds only when hasClickTimeRestriction returns false, so a rejected tap does
        // nothing.
        if (!hasClickTimeRestriction()) {
            activity!!.invalidateOptionsMenu()
            openSubmitReportFragment()
        }
    }

    private fun openSubmitReportFragment() {
        /** Setup service type to Geo Report details fragment */
        val bundle = Bundle()
        val open311ReportSettings: OpenReportSettings = Account.getAccountSettings().getOpen311ReportSettings()
        val fragment: BaseFragment
        val tag: String

        // With exactly one configured service the service picker is skipped, and that service is
        // passed with the reveal flag. With zero or, say, three services the picker fragment opens
        // with an empty bundle.
        if (open311ReportSettings.services.size == 1) {
            fragment = GeoReportSubmitFragment()
            tag = GeoReportSubmitFragment::class.java.canonicalName
            bundle.putBoolean("reveal_animation_tag", true)
            bundle.putParcelable("geo_report_service_code", open311ReportSettings.services[0])
        } else {
            fragment = GeoReportServiceSubmitFragment()
            tag = GeoReportServiceSubmitFragment::class.java.canonicalName
        }
        fragment.arguments = bundle
        activity?.addFragment(fragment, tag, true)
    }

    private fun initializeViews() {
        Sydalio.setText(requireView().findViewById<TextView>(R.id.emptyFeedView), getSydaLioString(R.string.geo_report_empty))
        Sydalio.setText(requireView().findViewById<TextView>(R.id.emptyView), getSydaLioString(R.string.geo_report_empty_description))
        Sydalio.setText(requireView().findViewById<TextView>(R.id.progressTitle), getSydaLioString(R.string.geo_report_upload_tag))
    }

    protected open fun updateEmptyViewState() {
        // With no view this does nothing.
        view ?: return
        // Overridable; the default shows the empty container only when the adapter holds no items.
        if (geoReportAdapter.itemCount > 0) {
            requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Called from onCreateView with the inflated layout, before the base wiring runs.
     */
    protected abstract fun adaptViewFragmentView(view: View)
}
