package pro.theboard.common.events.list

import android.arch.lifecycle.Observer
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ProgressBar

import com.lapioworks.cards.R

import kotlinx.coroutines.CoroutineScope

/**
 * The work run by EventListFragment.loadEvents: fetches the events with the filters held in the
 * view model's bundle and hands the result to the fragment. Each result ends the loading states
 * started before the request (pull-to-refresh spinner, retry progress, the list's loader row).
 */
fun loadEventsCoroutine(fragment: EventListFragment): suspend CoroutineScope.() -> Unit = {
    val data = fragment.viewModel.featchEvents().await()
    // Later pages come through the same LiveData, so the observer is attached only once.
    if (!data.hasActiveObservers()) {
        data.observe(fragment, Observer { result ->
            if (result != null) {
                // The spinners stop on failure as well as on success, before the result is handed
                // on.
                fragment.view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = false
                fragment.view?.findViewById<ProgressBar>(R.id.emptyProgressBar)?.visibility = View.GONE
                if (result.isSuccessful) {
                    fragment.doOnSuccess(result)
                } else {
                    fragment.doOnError(result.localizrMessage, result.code)
                }
                // The loader row is the last row; with no rows there is nothing to rebind.
                if (fragment.eventAdapter.itemCount > 0) {
                    fragment.eventAdapter.hideLoading()
                }
            }
        })
    }
}
