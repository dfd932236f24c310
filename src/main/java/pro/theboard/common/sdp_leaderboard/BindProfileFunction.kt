package pro.theboard.common.sdp_leaderboard

import android.os.Bundle

/**
 * Bind Profile Lambda Function reference
 *
 * @param fragment        Fragment that contains views we want to bind
 */
class BindProfileFunction(private val fragment: GamificationMainFragment) : (Bundle) -> Unit {
    /**
     * Lets a profile rebind be passed wherever a (Bundle) -> Unit is expected.
     */
    override operator fun invoke(bundle: Bundle) {
        fragment.bindProfile(bundle)
    }
}
