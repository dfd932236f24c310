/*
 * Awaits the leaderboard LiveData from the fragment's view model and attaches one observer that
 * handles each emitted result in a fixed order. It first hides the placeholder image, then picks a
 * branch. A null result shows a generic error. Code 999 rebinds without a bundle. Any other
 * failure shows the message and code. The error branches hide the content layout and offer a retry
 * that calls bindLeaderboard with the bundle it receives. Success passes the value to
 * updateLeaderboardView.
 */
package pro.theboard.common.sdp_leaderboard

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.lapioworks.cards.R

import pro.theboard.utils.extensions.beginViewVisibilityTransition

/**
 * Current leaderboard Binding function
 *
 * @param fragment        Fragment that contains views we want to bind
 * @param bundle          Contains all variables for API Query
 */
suspend fun bindLeaderboardData(
    fragment: GamificationMainFragment,
    bundle: Bundle
) {
    val data = fragment.viewModel.getLeaderboard(bundle).await()
    // Observe only once, repeated binds must not stack observers
    if (!data.hasActiveObservers()) data.observe(fragment, Observer {
        // The holder is hidden before the branch is chosen, so it is gone whatever the result.
        fragment.view!!.findViewById<ImageView>(R.id.leaderboardLayoutHolder).visibility = View.GONE

        when {
            it == null -> {
                fragment.leaderboardViewHolder.contentLeaderboardLayout?.visibility = View.GONE

                fragment.doOnError { mBundle: Bundle -> fragment.bindLeaderboard(mBundle) }
            }
            // This branch must come before the generic failure branch, or a code-999 failure would
            // show an error instead of rebinding.
            !it.isSuccessful && it.code == 999 -> {
                fragment.bindLeaderboard()
            }
            !it.isSuccessful -> {
                fragment.leaderboardViewHolder.contentLeaderboardLayout?.visibility = View.GONE
                fragment.doOnError(
                    it.localizrMessage,
                    it.code,
                    { mBundle: Bundle -> fragment.bindLeaderboard(mBundle) })
            }
            else -> {
                fragment.updateLeaderboardView(it.value)
            }
        }

        // These two transitions run after every branch, including the error ones, so the progress
        // bar is passed INVISIBLE and the container VISIBLE even when the content layout was just
        // set GONE.
        fragment.leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(fragment.leaderboardViewHolder.leaderboardProgressBar, false, View.INVISIBLE)
        fragment.leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(fragment.leaderboardViewHolder.contentLeaderboardContainer, false, View.VISIBLE)
    })
}
