/*
 * Shows a full-screen update prompt with three buttons, wired in initializeViews: open the store
 * listing, open a news page, or continue. The store-required version is read from the account
 * settings once, when the fragment is built, and every analytics event reports it together with
 * the fixed app version. Continuing takes one of two paths. If the profile is incomplete and
 * onboarding is permitted, this fragment is replaced by the profile setup fragment. Otherwise the
 * main activity starts and the host activity finishes. Both paths pass this fragment's arguments
 * on.
 */
package pro.theboard.common.setupflow.forceupdate

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat

import com.lapioworks.cards.R

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.MainActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ProfileSetupFragment
import pro.theboard.storage.Account
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.hideActionBar
import pro.theboard.utils.extensions.removeFragment

class ForceUpdateFragment : BaseFragment() {

    /**
     * Set once in the init block from the account settings, so a settings change after
     * construction does not reach a fragment that already exists.
     */
    private val storeVersion: Int
    /**
     * Fixed number sent as the app version in every analytics call; it is not read from the
     * installed package.
     */
    private val appVersion: Int = 11
    private val layoutId: Int = R.layout.force_update_fragment

    init {
        val supportedVersion = Account.getAccountSettings().supportedVersion
        storeVersion = supportedVersion.version
    }

    override fun getLayoutId(): Int = layoutId

    override fun initializeViews() {
        this.activity?.let { it.hideActionBar() }
        // The drawable comes without bounds, so it is set with its intrinsic bounds.
        val drawable = ContextCompat.getDrawable(activity!!,
                R.drawable.ic_keyboard_arrow_right)

        requireView()
                .findViewById<MaterialButton>(R.id.newsBtn)
                .setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null )
        requireView()
                .findViewById<MaterialButton>(R.id.updateBtn)
                .setOnClickListener { updateApp() }
        requireView()
                .findViewById<MaterialButton>(R.id.newsBtn)
                .setOnClickListener { showNews() }
        requireView()
                .findViewById<MaterialButton>(R.id.laterBtn)
                .setOnClickListener { continueAppflow() }
        // Logged each time the views are initialized, so it counts openings of the screen rather
        // than clicks.
        AnaliticsEventHelper().forceUpdateHardOpened(appVersion, storeVersion)
    }

    private fun continueAppflow() {
        // Both conditions must hold for the setup path; only the other branch logs the later-click
        // event, so going to profile setup records no click.
        if (Account.getUserProfile().hasUncompletedProfile()
                && Account.getAccountSettings().isOnBoardingPermitted) {
            // This fragment is removed before the setup fragment is added, and the same arguments
            // are handed over so the launch extras reach the setup flow.
            this.activity?.let { it.removeFragment(this) }
            val fragment = ProfileSetupFragment.newInstance(this.arguments)
            this.activity?.let {
                it.addFragment(fragment,
                        ProfileSetupFragment::class.java.canonicalName,
                        false)
            }
        } else {
            AnaliticsEventHelper().forceUpdateHardLaterClick(appVersion, storeVersion)
            startBoardActivity()
        }
    }

    private fun updateApp() {
        AnaliticsEventHelper().forceUpdateHardUpdateClick(appVersion, storeVersion)
        val appPackageName = activity!!.packageName
        try {
            // The market scheme targets an installed store app; when no activity handles it, the
            // same listing opens over https instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun showNews() {
        AnaliticsEventHelper().forceUpdateHardWhatsNewClick(appVersion, storeVersion)
        // The link comes from the same settings object read at construction, but it is looked up
        // again at click time.
        UrlUtils.openLinkCustomTabs(this.activity, Account.getAccountSettings().supportedVersion.url)
    }

    private fun startBoardActivity() {
        this.activity?.let {
            // The main activity gets this fragment's arguments, and the host activity is finished
            // so it is removed from the back stack.
            MainActivity.startActivity(it, this.arguments)
            it.finish()
        }
    }

    companion object {
        /**
         * Takes the launch extras, null when the activity was started without any; the later
         * hand-offs accept null arguments.
         */
        fun newInstance(bndl: Bundle? = Bundle.EMPTY): ForceUpdateFragment {
            // Calling with no argument uses the default empty bundle, while an explicit null is
            // stored as null.
            val fragment = ForceUpdateFragment()
            fragment.arguments = bndl
            return fragment
        }
    }

}
