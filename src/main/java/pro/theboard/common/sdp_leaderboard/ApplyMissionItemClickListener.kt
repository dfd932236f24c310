package pro.theboard.common.sdp_leaderboard

import android.view.View

/**
 * Singleton listener shared by every mission item, so clicks on any item do nothing.
 */
object ApplyMissionItemClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        // Clicks on mission items are ignored
    }

}
