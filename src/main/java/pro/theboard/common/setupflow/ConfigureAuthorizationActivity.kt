/*
 * Routes the user at startup to one of three places: a force-update screen, the profile setup
 * flow, or MainActivity. initialize checks the stored supported-version action first and returns
 * early on a hard update, so that screen takes priority over setup. Otherwise setup runs only when
 * the profile is incomplete and onboarding is permitted. Both fragment screens receive the
 * launching intent's extras, which are also forwarded to MainActivity.
 */
package pro.theboard.common.setupflow

import android.content.Context
import android.view.MenuItem
import android.support.v7.widget.Toolbar

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.MainActivity
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.setupflow.forceupdate.ForceUpdateFragment
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.hideKeyBoard

/**
 * Activity responsible for setup flow and force update.
 */
class ConfigureAuthorizationActivity : BaseActivity() {

    /**
     * Fetched once at construction; the onboarding check below reads the settings again through a
     * fresh call instead of this field.
     */
    private val accountSettings = Account.getAccountSettings()
    override fun getLayoutId(): Int = R.layout.activity_auth_setup

    override fun initialize() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        hideActionBar()
        accountSettings.supportedVersion.let {
            // The match ignores case; any other action falls through to the normal routing.
            if (it.action.equals(ForceVersion.HARD_UPDATE_ACTION, true)) {
                startForceUpdate()
                return
            }
        }
        if (Account.getUserProfile().hasUncompletedProfile() && Account.getAccountSettings().isOnBoardingPermitted) {

            startSetupFlow()
        } else {
            MainActivity.startActivity(this, intent.extras)
            // Finished so this routing activity is not left behind MainActivity.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        hideKeyBoard()
        super.onDestroy()
    }

    private fun startSetupFlow() {
        addFragment(ProfileSetupFragment.newInstance(intent.extras),
            ProfileSetupFragment::class.java.canonicalName, backStack = false)
    }

    private fun startForceUpdate() {
        addFragment(ForceUpdateFragment.newInstance(intent.extras), ForceUpdateFragment::class.java.canonicalName,
            backStack = false)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Sydalio.wrap(newBase))
    }
}
