package pro.theboard.common.sdp_leaderboard

import android.os.Bundle

/**
 * Bind Profile Retry Lambda Function reference
 *
 * @param fragment        Fragment that contains views we want to bind
 */
class BindProfileRetryFunction(private val fragment: GamificationMainFragment) : (Bundle) -> Unit {
    /**
     * Does the same profile rebind as BindProfileFunction, under a separate type.
     */
    override operator fun invoke(bundle: Bundle) {
        fragment.bindProfile(bundle)
    }
}
