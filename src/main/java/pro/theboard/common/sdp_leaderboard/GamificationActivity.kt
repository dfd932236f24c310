package pro.theboard.common.sdp_leaderboard

import android.content.Context
import android.support.v7.app.AppCompatActivity

import com.sydalio.android.Sydalio

/**
 * Base activity whose contexts all pass through Sydalio before use.
 */
class GamificationActivity : AppCompatActivity() {
    override fun attachBaseContext(context: Context) {
        // Wrapping here, before any resources load, routes string lookups through Sydalio.
        super.attachBaseContext(Sydalio.wrap(context))
    }
}
