/*
 * Keeps one integer, the force soft message version, in its own private SharedPreferences file,
 * with one lazily created instance shared through the companion.
 */
package pro.theboard.storage.db

import android.content.Context
import android.content.SharedPreferences
import pro.theboard.BoardApp

class AppSettingsPreferences {

    private val SETTINGS = "pro.theboard.hyvinka_appsettprefs"
    private val IS_SOFT_FORCE_PERM = "pro.theboard.hyvinka_softperm"

    private val mSharedPreferences: SharedPreferences =
        BoardApp.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

    fun getForceSoftMessageVersion(): Int {
        // Returns 11 until a version has been saved.
        return mSharedPreferences.getInt(IS_SOFT_FORCE_PERM, 11)
    }

    fun saveForceSoftMessageVersion(verion: Int) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        mSharedPreferences.edit().putInt(IS_SOFT_FORCE_PERM, verion).apply()
    }

    private object Holder {
        val INSTANCE = AppSettingsPreferences()
    }

    companion object {
        val instance: AppSettingsPreferences by lazy {
            Holder.INSTANCE
        }
    }

}
