/*
 * Keeps app status values in a private SharedPreferences file behind one lazily created instance:
 * a forced-version action, its URL, the forced version number and a privacy policy URL. Each
 * getter reads straight from preferences with a fixed default. Each saver writes one key with
 * apply, so nothing is cached in the class and values persist across launches.
 */
package pro.theboard.storage

import android.content.Context
import android.content.SharedPreferences

import pro.theboard.BoardApp

class AppStatusStorage private constructor() {

    private val FORCE_ACTION = "pro.theboard.hyvinka_forceaction"
    private val FORCE_URL = "pro.theboard.hyvinka_forceurl"
    private val FORCE_VERSION = "pro.theboard.hyvinka_forceversion"
    private val APP_VERSION = "pro.theboard.hyvinka_appversion"
    private val APP_PREFERENCE: String = "pro.theboard.hyvinka_apppref"
    private val PRIVACY_POLICY: String = "pro.theboard.hyvinka_prpolicy"

    private var mSharedPreferences: SharedPreferences =
        BoardApp.context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE)

    fun getForceVersionAction(): String {

        // A missing key gives "" rather than null, and the !! only asserts that on the
        // platform-typed result.
        return mSharedPreferences.getString(FORCE_ACTION, "")!!
    }

    fun saveForceVersionAction(action: String) {

        mSharedPreferences.edit().putString(FORCE_ACTION, action).apply()
    }

    fun getForceVersionURL(): String {

        return mSharedPreferences.getString(FORCE_URL, "")!!
    }

    fun saveForceVersionURL(url: String) {

        mSharedPreferences.edit().putString(FORCE_URL, url).apply()
    }

    fun getForceVersion(): Int {

        // -1 stands for no forced version stored yet.
        return mSharedPreferences.getInt(FORCE_VERSION, -1)
    }

    fun saveForceVersion(version: Int) {

        mSharedPreferences.edit().putInt(FORCE_VERSION, version).apply()
    }

    companion object {

        val instance: AppStatusStorage by lazy {
            Holder.INSTANCE
        }
    }

    private object Holder {
        val INSTANCE = AppStatusStorage()
    }

    fun savePrivacyPolicyUrl(url: String) {
        mSharedPreferences.edit().putString(PRIVACY_POLICY, url).apply()
    }

    fun getPrivacyPolicyUrl() : String {
        // Returns the built-in URL until savePrivacyPolicyUrl stores another.
        return mSharedPreferences.getString(PRIVACY_POLICY, "https://www.board-maker.example/privacy-policy")!!
    }
}
