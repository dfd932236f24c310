/*
 * Launches ConfigureAuthorizationActivity from any activity, copying the bundle into the intent
 * only when it is non-null and non-empty, so the default empty bundle adds nothing.
 */
@file:JvmName("ConfigureAuthorizationActivityKt")

package pro.theboard.common.setupflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle

fun Activity.startConfigureAuthorizationActivity(bndl: Bundle? = Bundle.EMPTY) {
    val startIntent = Intent(this, ConfigureAuthorizationActivity::class.java)
    bndl?.apply {
        if (!bndl.isEmpty) {
            startIntent.putExtras(bndl)
        }
    }
    startActivity(startIntent)
}
