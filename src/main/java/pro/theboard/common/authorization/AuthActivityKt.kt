/*
 * Launches AuthActivity from any Activity and passes the given bundle along as the Intent's
 * extras.
 */
package pro.theboard.common.authorization

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The default empty bundle starts the activity without arguments.
 */
fun Activity.startAuthActivity(bndl: Bundle = Bundle.EMPTY) {
    Intent(this, AuthActivity::class.java)
        .apply { putExtras(bndl) }
        .also {
            startActivity(it)
        }
}
