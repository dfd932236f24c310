/*
 * Binds mission data the same way the leaderboard is bound. It awaits the LiveData from the
 * fragment's view model and attaches one observer. For each result it hides the placeholder image
 * and branches: null shows a generic error, code 999 calls bindMissions with no bundle, other
 * failures show the message and code, and success goes to updateMissionView. Both error branches
 * offer a retry that calls bindMissions with the received bundle. After any branch the progress
 * bar and content container get their visibility transitions.
 */
package pro.theboard.common.sdp_leaderboard

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.lapioworks.cards.R

import pro.theboard.utils.extensions.beginViewVisibilityTransition

/**
 * Current missions Data binding function
 *
 * @param fragment        Fragment that contains views we want to bind
 * @param bundle          Contains all variables for API Query
 */
suspend fun bindMissionData(
    fragment: GamificationMainFragment,
    bundle: Bundle
) {
    val data = fragment.viewModel.getMissions(bundle).await()
    // Observe only once, repeated binds must not stack observers
    if (!data.hasActiveObservers()) data.observe(fragment, Observer {
        // The safe call only covers a missing view id; view!! still throws if the fragment has no
        // view when a result arrives.
        fragment.view!!.findViewById<ImageView>(R.id.missionLayoutHolder)?.visibility = View.GONE

        when {
            it == null -> {
                fragment.missionsViewHolder.contentMissionLayout?.visibility = View.GONE
                // On null and failure results the whole challengesBlock frame is hidden along with
                // the content layout.
                fragment.view!!.findViewById<FrameLayout>(R.id.challengesBlock)?.visibility = View.GONE

                fragment.doOnError { mBundle: Bundle -> fragment.bindMissions(mBundle) }
            }
            // This is checked before the generic failure branch, so a code-999 failure rebinds
            // rather than reporting an error.
            !it.isSuccessful && it.code == 999 -> {
                fragment.bindMissions()
            }
            !it.isSuccessful -> {
                fragment.missionsViewHolder.contentMissionLayout?.visibility = View.GONE
                fragment.view!!.findViewById<FrameLayout>(R.id.challengesBlock)?.visibility = View.GONE
                fragment.doOnError(
                    it.localizrMessage,
                    it.code,
                    { mBundle: Bundle -> fragment.bindMissions(mBundle) })
            }
            else -> {
                fragment.updateMissionView(it.value)
            }
        }

        // This runs after every branch, so the spinner transition to INVISIBLE and the container
        // transition to VISIBLE happen on errors too.
        fragment.missionsViewHolder.contentContainerMissionsLayout?.beginViewVisibilityTransition(fragment.missionsViewHolder.missionProgressBar, false, View.INVISIBLE)
        fragment.missionsViewHolder.contentContainerMissionsLayout?.beginViewVisibilityTransition(fragment.missionsViewHolder.contentMissionContainer, false, View.VISIBLE)
    })
}
