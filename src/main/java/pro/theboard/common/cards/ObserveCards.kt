/*
 * Suspending fragment extension that fetches the LiveData for the current content type with the
 * bundle. It attaches one observer that routes results to performOnSuccess or handleError, hides
 * loading, and toggles the empty placeholder.
 */
package pro.theboard.common.cards

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.LinearLayout
import com.lapioworks.cards.R
import pro.theboard.common.cards.list.CardsContentType

internal suspend fun CardsPollsFragment.observeCards(bndl: Bundle) {
    // The `!!` throws if the content type is unset, whereas fetchSelectedTypeAndRemoveObservers
    // just returns.
    val data = when (cardsContentType!!) {
        CardsContentType.CARDS -> {
            viewModel.fetchCards(bndl).await()
        }

        CardsContentType.RESULT -> {
            viewModel.fetchCommunityResults(bndl).await()
        }

        CardsContentType.USER_ANSWERS -> {
            viewModel.fetchUserResults(bndl).await()
        }
    }

    // Skips registration when the LiveData already has an active observer, so callbacks are not
    // doubled.
    if (!data.hasActiveObservers()) {
        data.observe(this, Observer {
            if (it != null && it.isSuccessful) {
                performOnSuccess(it.value)
            } else if (it != null) {
                handleError(it.code, it.localizrMessage)
            }
            hideLoading()

            // A null event or a null value is handled like an empty collection.
            val safeCommentsValue = it?.value as Collection<*>?

            // Show the empty placeholder only when nothing is loaded and no refresh is running
            if (safeCommentsValue == null || safeCommentsValue.isEmpty()) {
                if (cardsAdapter.itemCount == 0) {
                    if (view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing == false) {
                        view!!.findViewById<LinearLayout>(R.id.emptyContainer)?.visibility = View.VISIBLE
                        return@Observer;
                    }
                }
            }

            // Reached when data arrived, the adapter already holds items, or a pull-to-refresh is
            // still running.
            view!!.findViewById<LinearLayout>(R.id.emptyContainer)?.visibility = View.GONE
        })
    }
}
