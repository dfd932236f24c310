package pro.theboard.utils.logs

import android.util.Log
import timber.log.Timber

/**
 * Release logging: keeps warnings and errors, with the throwable's stack trace, and drops the rest.
 */
class CrashReportingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // VERBOSE, DEBUG and INFO rank below WARN and are dropped.
        if (priority < Log.WARN) return
        val text = if (t == null) message else message + "\n" + Log.getStackTraceString(t)
        // Timber can pass a null tag, so "Board" is used then.
        Log.println(priority, tag ?: "Board", text)
    }
}
