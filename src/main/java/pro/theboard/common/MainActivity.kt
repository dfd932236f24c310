/*
 * Hosts the app's main screen, which has a bottom tab bar, a navigation drawer and one fragment
 * container. It turns tab selections, drawer actions, shared-content intents and back presses into
 * fragment replacements. initialize wires the drawer before the profile observer that calls into
 * it, then picks a start tab from the share controller and the account settings. On each tab
 * switch, the fragment being left saves its state into an in-memory map keyed by tag, and that
 * state comes back as the arguments of the next fragment with that name. A profile view model from
 * a Kodein sub-container supplies LiveData that the drawer watches, and a broadcast receiver lets
 * the auth screen close this activity.
 */
package pro.theboard.common

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.GravityCompat
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.lapioworks.cards.R

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.android.subKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.cards.CardsPollsFragment
import pro.theboard.common.custom_views.dialogs.ShareDialog
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.adapter.ShareDialogAdapter
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.common.fragments.navigation.BottomNavigationBarListener
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.common.fragments.settings.SettingsFragment
import pro.theboard.common.fragments.settings.SupportFragment
import pro.theboard.common.fragments.settings.SyncFragment
import pro.theboard.common.fragments.settings.profile.accessgroup.AccessGroupFragment
import pro.theboard.common.fragments.settings.profile.info.UserInfoFragment
import pro.theboard.common.home.HomeFragment
import pro.theboard.common.navigation.FragmentTransitionAnimation
import pro.theboard.common.navigation.NavigationDrawerHelper
import pro.theboard.di.CardsModule
import pro.theboard.di.ProfileMainModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.network.presenters.FcmRegistrationPresenter
import pro.theboard.network.presenters.SettingsPresenter
import pro.theboard.notification.share.ShareController
import pro.theboard.notification.share.ShareNotificationHandler
import pro.theboard.storage.Account
import pro.theboard.storage.BaseAccount
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.ShareHelper
import pro.theboard.utils.SnackbarWrapper
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.dropDatabase
import pro.theboard.utils.extensions.findFragmentById
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.replaceFragment
import pro.theboard.utils.extensions.setupToolbar

/**
 * Main application activity. establish the communication with all fragments and apply all major actions.
 */

class MainActivity : BaseActivity(),
        BottomNavigationBarListener,
        BottomNavBar.OnNavigationBottomSelectedListener, KodeinAware {

    /**
     * Assigned in initializeNavigationDrawer. The profile and statistics observers call into it,
     * so it must be set before refreshUserProfile runs.
     */
    private lateinit var drawerHelper: NavigationDrawerHelper
    /**
     * Read once when the activity object is created. Tab visibility, feature permissions and the
     * soft-update check all use this same instance.
     */
    private val accountSettings = Account.getAccountSettings()
    /**
     * Non-null only from openAuthScreen until the next onResume or onDestroy, which unregister it
     * and set it back to null.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Kept so refreshUserProfile attaches at most one profile observer, however many times it
     * runs.
     */
    private var profileObserver: Observer<LiveDataValueWrapper<Profile>>? = null
    /**
     * Remembered so shareApp can refuse to open a second dialog while one is showing.
     */
    private var shareDialog: Dialog? = null
    private val account: BaseAccount = Account.getUserProfile()
    /**
     * Built on first use. It registers this activity as the handler's bottom-navigation listener,
     * so the handler can call back into this activity's navigation methods.
     */
    private val shareController: ShareController  by lazy {
        ShareNotificationHandler().apply {
            addOnNavigationBottomSelectedListener(this@MainActivity)
        }
    }

    /**
     * A non-cached copy of the application container, extended with the cards and profile modules.
     * The factory binding is a provider, so each lookup builds a fresh ProfileViewModelFatory from
     * the three repositories.
     */
    override val kodein by subKodein(kodein(), copy = Copy.NonCached) {
        import(CardsModule())
        import(ProfileMainModule())

        bind<ProfileViewModelFatory>() with provider {
            ProfileViewModelFatory(
                    instance<BoardProfileRepository>(),
                    instance<CardsRepository>(),
                    instance<BoardAuthentificationRepository>()
            )
        }
    }

    /**
     * Lazy, so the Kodein lookup happens only after the activity exists. ViewModelProviders keeps
     * one ProfileViewModel per activity scope and reuses it across configuration changes; the
     * factory is only used when none exists yet.
     */
    internal val viewModel: ProfileViewModel by lazy {
        val viewModelFactory: ViewModelProvider.Factory by instance<ProfileViewModelFatory>()
        ViewModelProviders.of(this, viewModelFactory).get(ProfileViewModel::class.java)
    }

    override fun getLayoutId() = R.layout.activity_main
    /**
     * Per-tab saved state. The key is the tab's fragment tag and the value is the Bundle its
     * OnSaveInstanceStateListener returned when the user left it. It lives only as long as this
     * activity instance.
     */
    private val hash = HashMap<String, Bundle>()
    /**
     * Starts at 0, so the first back press at the root always falls outside the exit window and
     * shows the toast.
     */
    private var lastTimeBackPressed: Long = 0
    private var backPressToast: Toast? = null
    /**
     * Milliseconds within which a second back press at the root exits.
     */
    private val EXIT_TIME_SEGMENT = 3000

    companion object {
        /**
         * Broadcast action that finishes this activity while the destroy receiver is registered.
         */
        const val DESTROY_ACTIVITY = "destroy_main_act"

        /**
         * Passing null skips copying extras, and the default empty bundle adds none either.
         */
        fun startActivity(context: Context, bndl: Bundle? = Bundle.EMPTY) {
            val intent = Intent(context, MainActivity::class.java)
            bndl?.let {
                intent.putExtras(bndl)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The new intent's extras are offered to the share controller before delivery, so a share that
     * arrives while the activity is alive is handled the same way as one at startup.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Account.clearUnreadNotifications()
        shareController.checkAvailableSharedMessage(intent?.extras)
        shareController.deliverShareMessages()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Order matters here. The toolbar exists before any title is set, the drawer helper is
     * assigned before refreshUserProfile's observer can call it, and the start tab is chosen
     * before pending shared messages are delivered.
     */
    override fun initialize() {
        setupToolbar(R.id.toolbar)
        setupProfileBadge()
        initializeNavigationDrawer()
        showAppContent()
        bottomNavigationView?.setupItemsVisibility(accountSettings)
        setupBottomBadges()
        shareController.checkAvailableSharedMessage(intent.extras)
        shareController.deliverShareMessages()
        appBarLayout?.bringToFront()

        // Application color at alpha 25 of 255, about ten percent opacity, painted behind the up
        // button.
        val colorNavigation = ColorUtils.setAlphaComponent(
            android.support.v4.content.ContextCompat.getColor(this, R.color.application_color), 25
        )
        homeAsUp.setBackgroundColor(colorNavigation)

        refreshUserProfile()
        checkForceSoftUpdate()
        requestFCMToken()
        account.clearAllUnreadNotification()
    }

    /**
     * Runs only when settings ask for a soft update and the notice for this supported version has
     * not been shown. Saving the version before showing means the snackbar appears once per
     * supported version: on later launches the saved value equals the supported version and the
     * check fails.
     */
    private fun checkForceSoftUpdate() {
        if (accountSettings.supportedVersion.action == ForceVersion.SOFT_UPDATE_ACTION &&
                accountSettings.forceSoftMessageVersion != accountSettings.supportedVersion.version
        ) {
            AnaliticsEventHelper().forceUpdateSoftOpened(11, Account.getAccountSettings().supportedVersion.version)
            accountSettings.saveForceSoftMessageVersion(accountSettings.supportedVersion.version)
            val message: String = Sydalio.getString(R.string.minor_update_new_update_title, "")
            val sb: SnackbarWrapper = SnackbarWrapper(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_LONG)
            // keep the update hint on screen for two hours
            sb.setDuration(7200000L.toInt())
            sb.setBackgroundColorRes(R.color.colorAccent)
            sb.setTextColorRes(R.color.soft_update_res_color)
            sb.setActionTextColorRes(R.color.soft_update_res_color)
            // Tries the store app's market scheme first. If no activity can handle it,
            // ActivityNotFoundException falls back to the store's https page for the same package.
            sb.setAction(R.string.minor_update_button_update, View.OnClickListener {
                sb.dismiss()
                val appPackageName = packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            })
            sb.show()
        }
    }

    /**
     * The dot shows when the profile is incomplete. For a complete profile it shows only when
     * notifications are not permitted, so a complete profile with notifications allowed hides it.
     */
    private fun setupProfileBadge() {
        val needVisible = if (!Account.getUserProfile().hasUncompletedProfile()) {
            !Account.getAccountSettings().isNotificationPermitted
        } else {
            true
        }
        if (needVisible) {
            findViewById<View>(R.id.profileDot)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.profileDot)?.visibility = View.GONE
        }
    }

    override fun setTitle(title: CharSequence?) {
        // The platform title is blanked; the visible title is drawn in the action bar's custom
        // view through Sydalio.
        super.setTitle("")
        supportActionBar?.customView?.findViewById<TextView>(R.id.activityTitle)?.let {
            Sydalio.setText(it, title)
        }
    }

    /**
     * Resource-id variant. It clears the platform title, then resolves the id through Sydalio
     * before writing it into the custom title view.
     */
    override fun setTitle(titleId: Int) {
        super.setTitle(0)
        supportActionBar?.customView?.findViewById<TextView>(R.id.activityTitle)?.let {
            Sydalio.setText(it, Sydalio.getStringNoDefaultValue(this, titleId))
        }
    }

    /**
     * Marks the cards tab only when there are unseen cards. A null tab position falls back to 0.
     */
    private fun setupBottomBadges() {
        if (account.newCards > 0) {
            val cardsTag = CardsPollsFragment::class.java.canonicalName
            val position = bottomNavigationView?.getItemIdByTag(cardsTag, accountSettings)
            bottomNavigationView?.showNotification(position ?: 0, true)
        }
    }

    private fun initializeNavigationDrawer() {
        // Every drawer item closes the drawer afterwards. Returning false keeps NavigationView
        // from showing the item as checked.
        val itemNavigationDrawer = NavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_my_groups -> openAccessGroups()
                R.id.nav_profile -> openProfilePage()
                R.id.nav_sync_acc -> openSyncPage()
                R.id.nav_support -> openSupport()
                R.id.nav_settings -> openSettings()
            }
            drawerHelper.closeDrawer(GravityCompat.START)
            false
        }

        // Click handler shared by the drawer's buttons; ids not listed here are ignored.
        val listener = View.OnClickListener { view ->
            when (view.id) {
                R.id.closeBtn -> drawerHelper.closeDrawer(GravityCompat.START)
                // true asks the auth screen to open in login mode, while the logout path passes
                // false.
                R.id.loginBtn -> openAuthScreen(true)
                R.id.logoutBtn -> logOutAction()
                R.id.wipeData -> {
                    AnaliticsEventHelper().profileWipeData()
                    showWipeDataDialog()
                }
                R.id.privacyPolicy -> UrlUtils.openLinkCustomTabs(this, Account.getAccountSettings().privacyPolicyUrl)
                R.id.shareBtn -> {
                    shareApp()
                }
            }
        }

        drawerHelper = NavigationDrawerHelper(this, itemNavigationDrawer, listener)
        // Each time the drawer opens, the wipe option and the statistics observer are refreshed,
        // so what the drawer shows follows current data.
        drawerHelper.drawerOpenListener = object : NavigationDrawerHelper.OnDrawerOpenedListener {
            override fun onDrawerOpened() {
                drawerHelper.refreshWipeFunc()
                refreshNavigationMenu()
            }
        }

        bottomNavigationView?.setOnNavigationItemSelectedListener(this)
    }

    /**
     * The drawer pages below share one pattern: log an analytics event, then replace the container
     * with a new fragment tagged by its canonical class name. They pass true where tab switches
     * pass false.
     */
    private fun openSyncPage() {
        AnaliticsEventHelper().profileSyncAccounts()
        replaceFragment(SyncFragment(), SyncFragment::class.java.canonicalName, true)
    }

    private fun openProfilePage() {
        AnaliticsEventHelper().profileUserInformation()
        replaceFragment(UserInfoFragment(), UserInfoFragment::class.java.canonicalName, true)
    }

    private fun openAccessGroups() {
        AnaliticsEventHelper().profileAccessGroups()
        replaceFragment(AccessGroupFragment(), AccessGroupFragment::class.java.canonicalName, true)
    }

    private fun openSupport() {
        AnaliticsEventHelper().profileSupportRequest()
        replaceFragment(SupportFragment(), SupportFragment::class.java.canonicalName, true)
    }

    private fun openSettings() {
        AnaliticsEventHelper().profileSettings()
        replaceFragment(SettingsFragment(), SettingsFragment::class.java.canonicalName, true)
    }

    /**
     * Sends a snapshot of the stored profile through the view model. The coroutine on the main
     * dispatcher waits for the update but ignores its result.
     */
    private fun updateProfile() {
        val profileInfo: Bundle = retrieveUserInformation()
        GlobalScope.launch(Dispatchers.Main) {
            viewModel.updateUserProfile(profileInfo).await()
        }
    }

    /**
     * Reads the account fresh rather than using the field captured at construction, so edits made
     * since then are included. Gender is stored as its enum constant name.
     */
    private fun retrieveUserInformation(): Bundle {
        val account = Account.getUserProfile()
        return Bundle().apply {
            putString("pro.theboard.hyvinka_email", account.email)
            putString("pro.theboard.hyvinka_first_name", account.firstName)
            putString("pro.theboard.hyvinka_last_name", account.lastName)
            putString("pro.theboard.hyvinka_zipcode", account.zipcode)
            putString("pro.theboard.hyvinka_birthday", account.birthdayString)
            putString("pro.theboard.hyvinka_gender", account.gender.name)
        }
    }

    override fun onDestroy() {
        GlobalScope.launch(Dispatchers.Main) {
            viewModel.fetchUserCategories().await()?.removeObservers(this@MainActivity)
            viewModel.fetchUserProfile().await()?.removeObservers(this@MainActivity)
        }
        // Drops a still-registered destroy receiver so it does not outlive the activity.
        unregisterDestroyActivityReceiver()
        super.onDestroy()
    }

    /**
     * Observes the statistics only when nothing is actively observing them, so opening the drawer
     * repeatedly does not stack observers. A null LiveData ends the coroutine early.
     */
    private fun refreshNavigationMenu() {
        val requestBundle = Bundle().apply { putString("board_token_hash", account.userHash) }
        GlobalScope.launch(Dispatchers.Main) {
            val cardsStatistic = viewModel.getCardsStatistic().await() ?: return@launch
            if (!cardsStatistic.hasActiveObservers()) {
                cardsStatistic.observe(this@MainActivity, Observer<LiveDataValueWrapper<List<StatisticData>>> {
                    drawerHelper.updateProfile()
                })
            }
        }
    }

    /**
     * The profile request carries the user hash. The observer refreshes the drawer's profile
     * section whenever the profile LiveData emits.
     */
    private fun refreshUserProfile() {
        val requestBundle = Bundle().apply { putString("board_token_hash", account.userHash) }
        GlobalScope.launch(Dispatchers.Main) {
            viewModel.fetchUserProfile(requestBundle).await()?.apply {
                if (profileObserver == null) {
                    profileObserver = Observer { drawerHelper.updateProfile() }
                    observe(this@MainActivity, profileObserver!!)
                }
            }
        }
    }

    /**
     * Clears the session in this order: server sign-out, local user reset, privacy-policy flag
     * set, local Realm data dropped. Then the auth screen opens and this activity finishes.
     */
    private fun logOutAction() {
        SettingsPresenter().signOut()
        Account.resetUser()
        Account.getAccountSettings().setPermissionPrivacyPolicy(true)
        val realm = Realm.getDefaultInstance()
        realm.dropDatabase()
        // Called before finish, while isFinishing is still false, so the destroy receiver does get
        // registered.
        openAuthScreen(false)
        finish()
    }

    /**
     * Registers the destroy receiver first, so the auth screen can close this activity by
     * broadcasting DESTROY_ACTIVITY.
     */
    private fun openAuthScreen(loginActive: Boolean) {
        registerDestroyActivityReceiver()
        AuthActivity.startAuthActivity(this, Bundle().apply {
            putBoolean("pro.theboard.hyvinka_action_login", loginActive)
            putBoolean("pro.theboard.hyvinka_action_login", loginActive)
        })
    }

    private fun registerDestroyActivityReceiver() {
        // A finishing activity needs no receiver, so none is registered in that case.
        if (!isFinishing) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent?.action == DESTROY_ACTIVITY) {
                        this@MainActivity.finish()
                    }
                }
            }
            registerReceiver(broadcastReceiver, IntentFilter(DESTROY_ACTIVITY))
        }
    }

    /**
     * Repeat calls do nothing, because the field is set to null after unregistering.
     */
    private fun unregisterDestroyActivityReceiver() {
        broadcastReceiver?.let {
            unregisterReceiver(it)
            broadcastReceiver = null
        }
    }

    /**
     * Coming back to this activity means the auth flow did not close it. The receiver is removed,
     * so later broadcasts no longer finish it.
     */
    override fun onResume() {
        unregisterDestroyActivityReceiver()
        super.onResume()
    }

    /**
     * A failed token task is dropped silently. On success the token goes in a bundle to
     * FcmRegistrationPresenter for device registration.
     */
    private fun requestFCMToken() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener { task: Task<InstanceIdResult> ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val hash = task.result?.token
            FcmRegistrationPresenter().registerDevice(
                    Bundle().apply { putString("pro.theboard.hyvinka_hash", hash) }
            )
        }
    }

    /**
     * An empty start tag keeps the current screen, while a non-empty one clears the back stack and
     * selects its tab. The cards-opened analytics fire only when cards are permitted and the
     * launch extras carry a card id.
     */
    private fun showAppContent() {
        getStartFragmentTAG()?.let { startFragmentTag ->
            if (startFragmentTag.isNotEmpty()) {
                clearFragmentBackStack()
                setSelectionOnByTag(startFragmentTag)
            }
        }
        if (accountSettings.isCardsPermitted) {
            intent?.extras?.let { extras ->
                if (extras.containsKey("card_value_id")) {
                    cardsOpenedEvent()
                }
            }
        }
    }

    /**
     * The bar decides the start tab from account settings and any pending shared message. The
     * result is null when the bar is absent.
     */
    private fun getStartFragmentTAG(): String? = bottomNavigationView?.getStartFragmentTAG(accountSettings, shareController)

    /**
     * If the target tab is already current, the bundle goes to the existing fragment, provided it
     * implements IFragmentDeliver. Otherwise the back stack is cleared, the tab's badge is hidden
     * and the tab selected, and a new fragment gets the cloned bundle as arguments, a separate
     * object from the caller's.
     */
    override fun onNavigationItemSelected(tag: String, bndl: Bundle) {
        val bundle = bndl.clone() as Bundle
        if (bottomNavigationView?.getCurrentTabTagByPosition(accountSettings) == tag) {
            findFragmentByTag(tag)?.let { fragment ->
                if (fragment is IFragmentDeliver) {
                    fragment.receiveResult(bndl)
                }
            }
        } else {
            clearFragmentBackStack()
            // -1 when the bar is missing or the tag is unknown; getMenuFragment then decides
            // whether any fragment exists for that position.
            val position = bottomNavigationView?.getItemIdByTag(tag, accountSettings) ?: -1
            bottomNavigationView?.showNotification(position, false)
            bottomNavigationView?.selectedItemId = position
            getMenuFragment(position)?.apply {
                arguments = bundle
                replaceFragment(this, this.javaClass.canonicalName, false)
            }
        }
    }

    /**
     * Tapping the already checked tab while a fragment is in the container returns false and
     * changes nothing. Otherwise the leaving tab's state goes into hash, the back stack is
     * cleared, and the new tab's fragment starts with any state saved earlier under its canonical
     * name.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        handleAnalyticEvents(menuItem.itemId)
        bottomNavigationView?.showNotification(menuItem.itemId, false)
        if (menuItem.isChecked && findFragmentById(R.id.fr_container) != null) {
            return false
        }
        val tag: String? = bottomNavigationView?.getCurrentTabTagByPosition(accountSettings)
        val fragment: Fragment? = this@MainActivity.findFragmentByTag(tag)
        // Only fragments implementing OnSaveInstanceStateListener keep state across tab switches,
        // and each save replaces the previous entry for that tag.
        if ((tag != null) && (fragment is OnSaveInstanceStateListener)) {
            hash.remove(tag)
            hash.put(tag, (fragment as OnSaveInstanceStateListener).saveInstanceData())
        }
        clearFragmentBackStack()
        getMenuFragment(menuItem.itemId)?.apply {
            // The direction runs from the currently selected item to the tapped one.
            val animation = configureTransitionAnimation(
                    bottomNavigationView?.selectedItemId ?: -1, menuItem.itemId
            )
            // Null when this tab has never been left before, so a first visit starts without
            // arguments.
            arguments = hash.get(javaClass.canonicalName)
            replaceFragment(this, this.javaClass.canonicalName, false, animation = animation)
        }
        return true
    }

    /**
     * Home and cards each log their own event, and the events tab logs nothing. The feed tab logs
     * open311 when that is permitted, otherwise feedback when that is permitted, otherwise
     * nothing.
     */
    private fun handleAnalyticEvents(itemId: Int) {
        val tag = bottomNavigationView?.getItemTagByItemId(itemId, accountSettings)
        if (tag == HomeFragment::class.java.canonicalName) {
            AnaliticsEventHelper().hubButtonClick()
        } else if (tag == CardsPollsFragment::class.java.canonicalName) {
            AnaliticsEventHelper().cardsButtonClick()
        } else if (tag != EventListFragment::class.java.canonicalName) {
            if (tag == MainPageFeedFragment::class.java.canonicalName) {
                if (Account.getAccountSettings().isOpen311Permitted()) {
                    AnaliticsEventHelper().open311ButtonClick()
                } else if (Account.getAccountSettings().isFeedbackPermitted) {
                    AnaliticsEventHelper().feedbackButtonClick()
                }
            }
        }
    }

    /**
     * Examples: from the third tab, going to the first or second gives SLIDE_TO_RIGHT and going to
     * any other tab gives SLIDE_TO_LEFT. From the first tab it is always SLIDE_TO_LEFT, from the
     * fifth always SLIDE_TO_RIGHT, and an unknown origin such as -1 gives FADE.
     */
    private fun configureTransitionAnimation(selectedItemId: Int, menuItemId: Int): FragmentTransitionAnimation {
        when (selectedItemId) {
            R.id.action_first_tab -> {
                return FragmentTransitionAnimation.SLIDE_TO_LEFT
            }
            R.id.action_second_tab -> {
                return if (menuItemId == R.id.action_first_tab) {
                    FragmentTransitionAnimation.SLIDE_TO_RIGHT
                } else FragmentTransitionAnimation.SLIDE_TO_LEFT
            }
            R.id.action_third_tab -> {
                return when (menuItemId) {
                    R.id.action_first_tab, R.id.action_second_tab -> FragmentTransitionAnimation.SLIDE_TO_RIGHT
                    else -> FragmentTransitionAnimation.SLIDE_TO_LEFT
                }
            }
            R.id.action_fourth_tab -> {
                return when (menuItemId) {
                    R.id.action_fifth_tab -> FragmentTransitionAnimation.SLIDE_TO_LEFT
                    else -> FragmentTransitionAnimation.SLIDE_TO_RIGHT
                }
            }
            R.id.action_fifth_tab -> {
                return FragmentTransitionAnimation.SLIDE_TO_RIGHT
            }
            else -> return FragmentTransitionAnimation.FADE
        }
    }

    /**
     * Back closes an open drawer first. With no fragment entries, a double press within
     * EXIT_TIME_SEGMENT is needed to exit; otherwise the top entry is popped.
     */
    override fun onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (fragmentBackStackEntryCount == 0) {
                respondOnExit()
            } else {
                val fm = supportFragmentManager
                if (fm.backStackEntryCount > 0) {
                    fm.popBackStack()
                } else {
                    super.onBackPressed()
                }
                // Reassigning the title runs the overridden setTitle, which redraws the custom
                // title view after the pop.
                title = title
            }
        }
    }

    override fun setBottomBarVisibility(visibility: Int) {
        bottomNavigationView.visibility = visibility
    }

    override fun setSelectionOnItem(menuId: Int) {
        bottomNavigationView.setSelectedItemId(menuId)
    }

    private fun getMenuFragment(itemId: Int): Fragment? {
        return bottomNavigationView?.getMenuFragment(itemId, accountSettings)
    }

    /**
     * Bar positions 1 to 5 map to the five tab ids. -1, for an unknown tag or a missing bar, or
     * any other value selects nothing.
     */
    override fun setSelectionOnByTag(tag: String?) {
        val fragmentPosition: Int = bottomNavigationView?.getFragmentPositionOnBottomNavigationBar(tag, accountSettings) ?: -1
        when (fragmentPosition) {
            1 -> setSelectionOnItem(R.id.action_first_tab)
            2 -> setSelectionOnItem(R.id.action_second_tab)
            3 -> setSelectionOnItem(R.id.action_third_tab)
            4 -> setSelectionOnItem(R.id.action_fourth_tab)
            5 -> setSelectionOnItem(R.id.action_fifth_tab)
        }
    }

    /**
     * Clears the back stack when the activity restarts with a pending shared feedback item, a card
     * (if cards are permitted) or an event (if events are permitted). All three branches do the
     * same thing; the conditions only decide when it happens.
     */
    override fun onRestart() {
        super.onRestart()
        if (shareController.hasSharedMessage("pro.theboard.hyvinka_feedback_shared_id")) {
            clearFragmentBackStack()
        } else if (Account.getAccountSettings().isCardsPermitted && shareController.hasSharedMessage("card_value_id")) {
            clearFragmentBackStack()
        } else if ((Account.getAccountSettings().isEventsEnabledPermitted && shareController.hasSharedMessage("home_page_evnt"))) {
            clearFragmentBackStack()
        }
    }

    /**
     * Push takes priority over a shared link when both are pending; with neither, a plain open is
     * logged.
     */
    private fun cardsOpenedEvent() {
        when {
            shareController.hasSharedMessage("cards_push_action") -> {
                AnaliticsEventHelper().cardsOpenedFromPush()
            }
            shareController.hasSharedMessage("cards_share_action") -> {
                AnaliticsEventHelper().cardsOpenFromSharedLink()
            }
            else -> {
                AnaliticsEventHelper().cardsOpened()
            }
        }
    }

    /**
     * Worked case: a press at 10,000 ms stores that time and shows the toast. A second press at
     * 12,000 ms satisfies 10,000 + 3,000 > 12,000 and finishes the activity, while one at 14,000
     * ms only restarts the window.
     */
    private fun respondOnExit() {
        if (lastTimeBackPressed + EXIT_TIME_SEGMENT > System.currentTimeMillis()) {
            backPressToast?.cancel()
            finish()
        } else {
            lastTimeBackPressed = System.currentTimeMillis()
            backPressToast = ToastBuilder()
                    .setCustomView(this, R.layout.item_toast)
                    .setMessage(Sydalio.getString(R.string.toast_press_once_again, ""))
                    .setDuration(1)
                    .setImage(R.drawable.ic_error)
                    .build()
            backPressToast?.show()
        }
    }

    /**
     * Yes runs the full logout, then resets settings and generates a new device id. No has no
     * listener and only dismisses the dialog.
     */
    private fun showWipeDataDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(Sydalio.getString(R.string.settings_clarify, ""))
                .setPositiveButton(Sydalio.getString(R.string.button_yes, "")) { dialog, which ->
                    logOutAction()
                    Account.resetSettings()
                    ApplicationUtil.generateDeviceId()
                }.setNegativeButton(Sydalio.getString(R.string.button_no, ""), null)
                .create().show()
    }

    /**
     * The message is the app name, a line naming the store, and the host link. The name of the
     * target app the user picks is logged for analytics.
     */
    private fun shareApp() {
        if (shareDialog?.isShowing == true) return
        val shareLink = Sydalio.getStringNoDefaultValue(resources, R.string.app_host)
        val applicationName = resources.getString(R.string.app_name)
        val sharedMessage = StringBuilder(applicationName)
                .append(" ${Sydalio.getString(R.string.in_adverb, "")} GooglePlay\n")
                .append("${Sydalio.getString(R.string.download_link, "")} $shareLink")
                .toString()
        val shareHelper = ShareHelper(Intent.ACTION_SEND, "text/plain", -1,
                resources.getString(R.string.app_name), sharedMessage)

        shareHelper.userListener = object : ShareDialogAdapter.OnItemClickListener {
            override fun onItemClick(item: ShareDialog.ShareAppInfo) {
                AnaliticsEventHelper().profileApplicationShare(item.name!!)
            }
        }
        shareDialog = shareHelper.shareDialog(this)
        shareDialog?.show()
    }

    /**
     * Results are forwarded to whichever fragment is currently in the container; nothing is
     * forwarded when the container is empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, incomingIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, incomingIntent)
        supportFragmentManager.findFragmentById(R.id.fr_container)?.let {
            it.onActivityResult(requestCode, resultCode, incomingIntent)
        }
    }

    override fun attachBaseContext(context: Context?) {
        // The base context is wrapped by Sydalio so strings resolve through it from the start.
        super.attachBaseContext(Sydalio.wrap(context))
    }
}
