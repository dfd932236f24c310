/*
 * Shows the user's own geo reports, loaded through GeoReportPresenter, and serves as the base for
 * the favourites list. onCreate builds the presenter, turns on the home-as-up arrow and sets the
 * title. From onViewCreated to onDestroyView, each connectivity broadcast stores the availability
 * flag and reloads the list, with a toast when offline. Bundles from other fragments arrive in
 * receiveResult and schedule a reload 100 ms later. The options menu always hides the saved and
 * favourite items, and hides the remove item when the list is empty.
 */
package pro.theboard.common.fragments.feedback.georeport.feed

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.cantrowitz.rxbroadcast.RxBroadcast
import com.lapioworks.cards.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.presenters.GeoReportPresenter
import pro.theboard.network.presenters.views.GeoReportView
import pro.theboard.utils.NetworkUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.setDisplayHomeAsUp

open class OwnerGeoReportsFragment : AbstractListGeoFeedbackFragment(), GeoReportView, IFragmentDeliver {

    /**
     * This is created in onCreate, so getGeoReports, which dereferences it with !!, needs onCreate
     * to have run first.
     */
    protected var presenter: GeoReportPresenter? = null
    private var mNetworkSubscription: Disposable? = null
    /**
     * This starts as true until the first broadcast arrives, and it is sent with every list
     * request.
     */
    protected var isNetworkAvailble: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        presenter = GeoReportPresenter(this)
        // The cast throws if the host activity is not an AppCompatActivity.
        if ((activity as AppCompatActivity).supportActionBar != null) {
            activity?.let { it.setDisplayHomeAsUp(true) }
            showActionBar()
        }
        setTitle(getFragmentTitle())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subscription lasts from onViewCreated until onDestroyView, which disposes it.
        subscribeToNetwork()
    }

    override fun updateEmptyViewState() {
        //do nothing by default
    }

    /**
     * This is called from onCreate, so overrides must not rely on the view.
     */
    protected open fun getFragmentTitle(): String = getSydaLioString(R.string.geo_report_my_reports_title)

    override fun adaptViewFragmentView(view: View) {
        //do nothing by default
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        setMenuVisibility(false, menu)
    }

    private fun setMenuVisibility(visibility: Boolean, menu: Menu?) {
        // A null menu throws here, and an empty menu returns early.
        if (menu!!.size() <= 0) return
        (0 until menu.size())
                .map { menu.getItem(it) }
                .filter {
                    // Saved and favourite items always match. Remove matches only when the adapter
                    // is empty and the fragment is visible: with 0 items it is hidden, and with 3
                    // items it is left as it is.
                    it.itemId == R.id.saved_item ||
                            it.itemId == R.id.favourite_item ||
                            (it.itemId == R.id.remove_item && geoReportAdapter.itemCount == 0 && isVisible)
                }
                .forEach { it.isVisible = visibility }
    }

    override fun onReportsReceive(collections: List<ServiceList>) {
        updateGeoReportsCollection(collections)
    }

    override fun getGeoReports() {
        val bundle = Bundle()
        bundle.putBoolean("is_network_broken", isNetworkAvailble)
        presenter!!.getOwnerRequestList(bundle)
    }

    override fun restoreInstanceDate(state: Bundle?) {
        super.restoreInstanceDate(state)
        // The up arrow is restored only when the fragment is both resumed and visible.
        if (isResumed && isVisible) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun receiveResult(bndl: Bundle?) {
        if (bndl != null) {
            // A null bundle is ignored. Both checks run, so a bundle that satisfies both posts two
            // reloads.
            checkFavouriteReset(bndl)
            checkFavouriteUpdate(bndl)
        }
    }

    override fun onDestroyView() {
        activity?.let { it.setDisplayHomeAsUp(false) }
        activity?.setTitle(storedBarTitle)
        super.onDestroyView()
        // The network subscription is disposed after super, which ends the subscription started in
        // onViewCreated.
        disposeNetwork()
    }

    protected fun checkFavouriteUpdate(bndl: Bundle) {
        // Only the presence of both keys is checked; their values are not read.
        if (bndl.containsKey("pro.theboard.hyvinka_favourite") && bndl.containsKey("service_list_id")) {
            val handler = Handler()
            // Handler() binds to the calling thread's Looper, so the reload runs on that thread
            // after 100 ms.
            handler.postDelayed(Runnable { getGeoReports() }, 100)
        }
    }

    protected fun checkFavouriteReset(bndl: Bundle) {
        if (bndl.getBoolean(FavouriteGeoReportsFragment.FAVOURITE_RESET)) {
            val handler = Handler()
            handler.postDelayed(Runnable { getGeoReports() }, 100)
        }
    }

    private fun disposeNetwork() {
        // Disposal is skipped when there is no subscription or it is already disposed.
        if (mNetworkSubscription != null && !mNetworkSubscription!!.isDisposed) {
            mNetworkSubscription!!.dispose()
        }
    }

    private fun subscribeToNetwork() {
        // Only an onNext consumer is supplied, so every emitted value goes to handleNetwork.
        mNetworkSubscription = listenToNetwork(activity).subscribe(Consumer { this.handleNetwork(it) })
    }

    private fun handleNetwork(isNetworkActive: Boolean) {
        isNetworkAvailble = isNetworkActive
        // Every broadcast triggers a reload, even when availability has not changed.
        getGeoReports()
        // The toast appears only when offline while the fragment is visible and resumed.
        if (!isNetworkActive && isVisible && isResumed) {
            ToastBuilder().setCustomView(activity, R.layout.item_toast)
                    .setMessage(getSydaLioString(R.string.toast_no_internet_connection))
                    .setDuration(Toast.LENGTH_SHORT)
                    .setImage(R.drawable.ic_error)
                    .build().show()
        }
    }

    private fun listenToNetwork(context: Context?): Observable<Boolean> {
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The context is forced non-null, so this throws when detached. The intent content is
        // ignored, and availability is read again through NetworkUtil on each broadcast.
        return RxBroadcast.fromBroadcast(context!!, intentFilter).map { intent ->
            NetworkUtil.isNetworkAvailable(context)
        }
    }

    override fun hideLoading() {
        super.hideLoading()
        if (isVisible) {
            // The view is looked up only while visible, where view is expected to be non-null.
            val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * The message is ignored; only the progress container is hidden, and only while visible.
     */
    override fun showError(message: String?) {
        if (isVisible) {
            val progressContainer = view!!.findViewById<RelativeLayout>(R.id.progressContainer)
            progressContainer.visibility = View.GONE
        }
    }
}
