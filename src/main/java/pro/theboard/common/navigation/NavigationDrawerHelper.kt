/*
 * Sets up an activity's navigation drawer and keeps it in step with the current Account.
 * Construction does the one-time wiring. It attaches a drawer listener, fills the version label,
 * sends every footer and header button to the single drawerClickListener, and sets the menu titles
 * from Sydalio. refreshMenu is run on each drawer open, before the optional drawerOpenListener is
 * told, and shows or hides menu items and new-content markers by login status and account
 * permissions. updateProfile fills the header counters, user name and login/logout buttons; init
 * calls it once, and it is public so it can be run again. The activity's layout must already be
 * inflated, because many lookups here are not null-checked.
 */
package pro.theboard.common.navigation

import android.app.Activity
import android.graphics.Color
import android.support.design.internal.NavigationMenuView
import android.support.design.button.MaterialButton
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.BuildConfig
import com.lapioworks.cards.R
import pro.theboard.storage.Account

/**
 * Build this only after the activity's content view is set. The drawerLayout and nav_view lookups
 * are stored in non-null properties, so a missing view fails at construction.
 */
class NavigationDrawerHelper(activity: Activity, onNavigationItemSelectedListener: NavigationView.OnNavigationItemSelectedListener, drawerClickListener: View.OnClickListener) {
    private val drawerLayout: DrawerLayout = activity.findViewById(pro.theboard.hyvinka.R.id.drawerLayout)
    private val navigationView: NavigationView = activity.findViewById(R.id.nav_view)

    /**
     * Optional callback, called after refreshMenu has run, so it sees the menu already updated.
     */
    var drawerOpenListener: OnDrawerOpenedListener? = null

    init {
        with(this.drawerLayout) {
            var buttonOpen = R.string.button_open
            var buttonClose = R.string.content_container_tag

            // ActionBarDrawerToggle is used here only as a DrawerListener, and the two string ids
            // are its open and close descriptions. The super calls keep its default open/close
            // handling.
            addDrawerListener(object : ActionBarDrawerToggle(activity, this, buttonOpen, buttonClose) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)

                    // Visibility is recomputed on every open, so the menu reflects the account
                    // state at that moment rather than at construction.
                    refreshMenu()

                    drawerOpenListener?.onDrawerOpened()
                }

                override fun onDrawerClosed(drawerView: View) {
                    super.onDrawerClosed(drawerView)

                    // Assumes the drawer view is the NavigationView and that its first child is
                    // its menu list; any other layout throws ClassCastException. Scrolling to 0 on
                    // close makes the next open start at the top.
                    val recyclerView = (drawerView as NavigationView).getChildAt(0) as NavigationMenuView
                    recyclerView.scrollToPosition(0)
                }
            })

           // A transparent scrim leaves the content behind the open drawer undimmed.
           setScrimColor(Color.TRANSPARENT)
        }
        // The label is the localized hint followed by a fixed version literal, not a value read
        // from BuildConfig.
        val nameVersion = Sydalio.getString(R.string.profile_settings_app_version_hint, "") + " 2.8.1"

        val appVersion = activity.findViewById<TextView>(R.id.appVersion)

        // Only appVersion is optional; the privacyPolicy and wipeData lookups below are not
        // null-checked, so those views must exist.
        if (appVersion != null) {
            Sydalio.setText(appVersion, nameVersion)
        }

        activity.findViewById<View>(R.id.privacyPolicy).setOnClickListener(drawerClickListener)

        // The check runs once here, and refreshWipeFunc repeats it later. INVISIBLE keeps the
        // view's layout space, so the footer does not shift.
        if (hasWipeDataFunc()) {
            activity.findViewById<View>(R.id.wipeData).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.wipeData).setOnClickListener(drawerClickListener)
        } else {
            activity.findViewById<View>(R.id.wipeData).visibility = View.INVISIBLE
        }

        // Turns off the fading edge and the overscroll glow on every direct child, including the
        // menu list, so no edge effect shows while scrolling.
        navigationView.isVerticalFadingEdgeEnabled = false
        val childCount = navigationView.childCount
        for (i in 0 until childCount) {
            val child = navigationView.getChildAt(i)
            child.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Item taps go straight to the caller's listener; this class does not handle them itself.
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Header view 0 must exist and contain all four buttons, since these lookups are not
        // null-checked. All four share drawerClickListener, which has to tell them apart by view
        // id.
        val navView = navigationView.getHeaderView(0)
        navView.findViewById<View>(R.id.logoutBtn).setOnClickListener(drawerClickListener)
        navView.findViewById<View>(R.id.loginBtn).setOnClickListener(drawerClickListener)
        navView.findViewById<View>(pro.theboard.hyvinka.R.id.shareBtn).setOnClickListener(drawerClickListener)
        navView.findViewById<View>(R.id.closeBtn).setOnClickListener(drawerClickListener)

        // Titles come from Sydalio at startup instead of the menu resource. Each item is optional
        // and skipped if it is absent from the menu.
        navigationView.menu?.let {
            val item: MenuItem? = it.findItem(R.id.nav_my_groups)
            if (item != null) {
                item.setTitle(Sydalio.getString(R.string.profile_side_menu_my_groups_title, ""))
            }
            val itemSyncAcc: MenuItem? = it.findItem(R.id.nav_sync_acc)
            if (itemSyncAcc != null) {
                itemSyncAcc.setTitle(Sydalio.getString(R.string.settings_sync_accounts_title, ""))
            }
            val itemProfile: MenuItem? = it.findItem(R.id.nav_profile)
            if (itemProfile != null) {
                itemProfile.setTitle(Sydalio.getString(R.string.profile_side_menu_personal_info_title, ""))
            }
            val itemSupport: MenuItem? = it.findItem(R.id.nav_support)
            if (itemSupport != null) {
                itemSupport.setTitle(Sydalio.getString(R.string.profile_settings_support_hint, ""))
            }
            val itemSettings: MenuItem? = it.findItem(R.id.nav_settings)
            if (itemSettings != null) {
                itemSettings.setTitle(Sydalio.getString(R.string.settings, ""))
            }
        }

        // Fills the header once at construction; later account changes need another updateProfile
        // call.
        updateProfile()

    }

    /**
     * Reads Account on each call. my_groups is visible only for a LOG_IN user whose settings
     * permit groups. sync_acc is visible only for an ANONIMUS user with the web version permitted.
     * For example, groups permitted with status ANONIMUS gives false, so my_groups hides. Profile
     * and settings keep their visibility and only toggle the marker in their action view.
     */
    internal fun refreshMenu() {
        navigationView.menu?.let { menu ->

            val currentAccount = Account.getUserProfile()

            val accStatus = currentAccount.getUserStatusInSystem()
            var menuItem: MenuItem? = menu.findItem(R.id.nav_my_groups)
            if (menuItem != null) {
                menuItem.setVisible(Account.getAccountSettings().isAccessGroupsEnabledPermitted() && accStatus == Account.UserLogStatus.LOG_IN);
            }
            val accItem: MenuItem? = menu.findItem(R.id.nav_sync_acc)
            if (accItem != null) {
                accItem.setVisible(Account.getAccountSettings().isWebVersionEnabledPermitted() && accStatus == Account.UserLogStatus.ANONIMUS);
            }

            menuItem = menu.findItem(R.id.nav_profile)
            if (menuItem != null) {
                menuItem.apply {
                    // actionView is null when the item has no action layout, and then the marker
                    // step is skipped.
                    actionView
                            ?.findViewById<View>(R.id.newContentMarker)
                            ?.apply {
                                visibility =
                                        if (Account.getUserProfile().hasUncompletedProfile()) View.VISIBLE
                                        else View.INVISIBLE
                            }
                }
            }

            menuItem = menu.findItem(R.id.nav_settings)
            if (menuItem != null) {
                menuItem.apply {
                    actionView
                            ?.findViewById<View>(R.id.newContentMarker)
                            ?.apply {
                                visibility =
                                        if (false == Account.getAccountSettings().isNotificationPermitted()) View.VISIBLE
                                        else View.INVISIBLE
                            }
                }
            }
        }
    }
    /**
     * True only when the SIGN_OUT_BUTTON build flag is set and the user is ANONIMUS. A logged-in
     * user, or a build without the flag, gets false.
     */
    private fun hasWipeDataFunc() : Boolean {
        if (BuildConfig.SIGN_OUT_BUTTON) {
            return Account.getUserProfile().getUserStatusInSystem() == Account.UserLogStatus.ANONIMUS
        }
        return false
    }

    /**
     * gravity picks which drawer closes and is passed straight to DrawerLayout.closeDrawer.
     */
    fun closeDrawer(gravity: Int) {
        drawerLayout.closeDrawer(gravity)
    }

    /**
     * Re-applies hasWipeDataFunc to the current account. It searches from drawerLayout rather than
     * the activity, so wipeData must sit inside the drawer.
     */
    fun refreshWipeFunc() {
        if (hasWipeDataFunc()) {
            drawerLayout.findViewById<View>(R.id.wipeData).visibility = View.VISIBLE
        } else {
            drawerLayout.findViewById<View>(R.id.wipeData).visibility = View.INVISIBLE
        }
    }

    fun updateProfile() {
        // The header counters and the name use safe calls on user, and each TextView lookup is
        // optional, so a header without one of them skips that step.
        val user = Account.getCurrentAcount()
        with(navigationView.getHeaderView(0)) {
            findViewById<TextView>(R.id.cardsCounter)?.let { cardsCounter ->
                Sydalio.setText(cardsCounter, user?.cardsViewed.toString())
            }

            findViewById<TextView>(R.id.answerCounter)?.let { answersCounter ->
                Sydalio.setText(answersCounter, user?.cardsAnswered.toString())
            }

            // Name fallback order: first and last name, then last name alone, then email, then the
            // guest title. A first name with no last name is shown alone.
            findViewById<TextView>(R.id.userName)?.let { name ->

                Sydalio.setText(name, if (TextUtils.isEmpty(user?.getFirstName()) && !TextUtils.isEmpty(user?.getLastName()))
                    user?.getLastName()
                else if (TextUtils.isEmpty(user?.getFirstName()) && TextUtils.isEmpty(user?.getLastName()))
                    if (!TextUtils.isEmpty(user?.getEmail()))
                        user?.getEmail()
                    else
                        Sydalio.getString(R.string.new_login_guest_button_title, "")

                else
                    user?.getFirstName().plus(" ").plus(user?.getLastName() ?: "").trim())
            }

            // LOG_IN shows logout and hides login and wipeData, and any other status does the
            // reverse. Every lookup here is null-safe.
            if (user.getUserStatusInSystem() == Account.UserLogStatus.LOG_IN) {
                this.findViewById<MaterialButton>(R.id.loginBtn)
                        ?.apply {
                            visibility = View.INVISIBLE
                        }
                this.findViewById<MaterialButton>(R.id.logoutBtn)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                this.findViewById<MaterialButton>(R.id.wipeData)
                        ?.apply {
                            visibility = View.INVISIBLE
                        }
            } else {
                this.findViewById<MaterialButton>(R.id.wipeData)
                        ?.apply {
                            // Inside apply, findViewById runs on the button itself, and
                            // View.findViewById matches a view's own id, so this sets that same
                            // button VISIBLE.
                            findViewById<View>(R.id.wipeData)
                                    ?.let {
                                        it.visibility = View.VISIBLE
                                    }
                        }
                this.findViewById<MaterialButton>(R.id.loginBtn)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                this.findViewById<MaterialButton>(R.id.logoutBtn)
                        ?.apply {
                            visibility = View.INVISIBLE
                        }
            }
        }
        // The link shows only for a non-empty policy URL; null and "" both hide it, and a missing
        // view is skipped.
        val policyView = drawerLayout.findViewById<View>(R.id.privacyPolicy)
        policyView?.let {


            it.visibility = if (user.getPrivacyPolicyUrl().isNullOrEmpty())
                View.INVISIBLE
            else
                View.VISIBLE
        }
    }

    /**
     * Implemented by the owner to react after each drawer open, once refreshMenu has already
     * updated the menu.
     */
    interface OnDrawerOpenedListener {
        fun onDrawerOpened()
    }

}
