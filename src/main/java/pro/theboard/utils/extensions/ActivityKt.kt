/*
 * Extension functions that let any screen drive its host activity's shared chrome: a custom
 * toolbar, a title spinner, the start navigation drawer, the bottom bar, blocking dialogs, the
 * soft keyboard and fragment transactions. Most helpers look up views by fixed resource ids or
 * check for AppCompatActivity, IActionBarNavigation or BottomNavigationBarListener, and quietly do
 * nothing when the view or the interface is missing. The home-as-up helpers read the custom action
 * bar view that setupToolbar installs, so setupToolbar must run first for them to have any effect.
 * Every fragment helper commits with commitAllowingStateLoss, so it never throws after state is
 * saved, but the change can be lost if the activity is recreated.
 */
package pro.theboard.utils.extensions

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.SpinnerAdapter

import com.lapioworks.cards.R
import com.makeramen.roundedimageview.RoundedImageView

import pro.theboard.common.fragments.cards.IActionBarNavigation
import pro.theboard.common.fragments.navigation.BottomNavigationBarListener
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.common.navigation.FragmentTransitionAnimation

/**
 * Setup toolbar of activity.
 */
fun AppCompatActivity.setupToolbar(resId: Int) {
    // The flags below hide the stock title, logo and home icon so that only the custom view
    // inflated next is shown, while home-as-up stays enabled.
    setSupportActionBar(findViewById(resId))
    supportActionBar?.setDisplayShowCustomEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayUseLogoEnabled(false)
    supportActionBar?.setDisplayShowHomeEnabled(false)
    supportActionBar?.setHomeButtonEnabled(true)
    supportActionBar?.setIcon(null)
    // The layout is inflated with a null parent and is attached only through customView, so layout
    // params from its root are not applied here.
    val actionBarAppLayout = getSystemService(Context.LAYOUT_INFLATER_SERVICE).let {
        inflater -> (inflater as LayoutInflater).inflate(R.layout.toolbar_layout,null)
    }
    // SRC_IN keeps the icon's alpha shape and fills it with the application color, so the person
    // icon takes on the app's tint.
    val houseIcon = ContextCompat.getDrawable(this@setupToolbar, R.drawable.ic_round_person)
    houseIcon?.setColorFilter(ContextCompat.getColor(this@setupToolbar, R.color.application_color), PorterDuff.Mode.SRC_IN)
    actionBarAppLayout.findViewById<RoundedImageView>(R.id.homeAsUp).setImageDrawable(houseIcon)
    supportActionBar?.customView = actionBarAppLayout
    // The click toggles the start drawer. If drawerLayout is missing, the comparison with true
    // fails and showDrawers runs, which itself does nothing without the layout.
    actionBarAppLayout.findViewById<View>(R.id.homeAsUp)?.setOnClickListener {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout?.isDrawerVisible(GravityCompat.START) == true) closeDrawers() else showDrawers()
    }
}

/**
 * Show spinner instead activity name title.
 */
fun Activity.showTitleSpinner(adapter: SpinnerAdapter, selectListener: AdapterView.OnItemSelectedListener? = null, selectedPosition: Int = 0) {
    // Because the listener is set before setSelection, it may also be told about the initial
    // position.
    findViewById<View>(R.id.activityTitle)?.visibility = View.GONE
    val spinner = findViewById<Spinner>(R.id.titleSpinner)
    findViewById<View>(R.id.titleSpinner)?.visibility = View.VISIBLE
    spinner?.adapter = adapter
    spinner?.onItemSelectedListener = selectListener
    spinner?.setSelection(selectedPosition)
}

/**
 * Hide spinner instead activity name title.
 */
fun Activity.hideTitleSpinner() {
    findViewById<View>(R.id.activityTitle)?.visibility = View.VISIBLE
    val spinner = findViewById<Spinner>(R.id.titleSpinner)
    // Clearing the adapter drops the spinner's reference to the title data while it stays hidden.
    spinner?.adapter = null
    spinner?.visibility = View.GONE
}

/**
 * Close all visible drawers.
 */
fun Activity.closeDrawers() {
    val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
    drawerLayout?.closeDrawers()
}

/**
 * Show visible drawer.
 */
fun Activity.showDrawers() {
    val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
    drawerLayout?.openDrawer(GravityCompat.START)
}

/**
 * Set mode for drawers.
 */
fun Activity.setDrawerLockMode(mode: Int = DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
    // Called with no argument, this uses LOCKED_OPEN, which keeps the drawer open so the user
    // cannot close it.
    val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
    drawerLayout?.setDrawerLockMode(mode)
}

/**
 * Whether action bar is visible.
 */
fun Activity.isActionBarVisible() = if(this is IActionBarNavigation) isActionBarVisible() else false

/**
 * Hide bottom view navigation bar.
 */
fun Activity.hideBottomBar() {
    // Activities that don't implement the listener are left unchanged.
    if(this is BottomNavigationBarListener) setBottomBarVisibility(View.GONE)
}

/**
 * Show bottom view navigation bar.
 */
fun Activity.showBottomBar() {
    if(this is BottomNavigationBarListener) setBottomBarVisibility(View.VISIBLE)
}

/**
 * Show activity action bar and setup home as up.
 * param [isVisibleHomeAsUp] - Whether to setup home as up, default false.
 */
fun Activity.showActionBar(isVisibleHomeAsUp: Boolean = false) {
    // After the smart cast, showActionBar and setDisplayHomeAsUp resolve to the interface members,
    // because members win over extensions with the same name, so the calls do not recurse.
    val navigation = this
    if(navigation is IActionBarNavigation) {
        navigation.showActionBar()
        navigation.setDisplayHomeAsUp(isVisibleHomeAsUp)
    }
}

/**
 * Whether home as up is visible in the activity action bar.
 */
fun Activity.isHomeAsUpVisible()=
    if(this is AppCompatActivity)
        /**
         * This returns true when the container is GONE, which is the state
         * setDisplayHomeAsUp(true) leaves. It returns false when there is no custom view or no
         * container.
         */
        supportActionBar?.customView?.findViewById<View>(R.id.homeAsUpContainer)?.visibility  == View.GONE
    else
        false

/**
 * Set home as up to the activity action bar state.
 * If [isVisibleHomeAsUp] is true, it will be visible.
 */
fun Activity.setDisplayHomeAsUp(isVisibleHomeAsUp: Boolean) {
    // The inner setDisplayHomeAsUp is the IActionBarNavigation member, not this extension. Up mode
    // hides the drawer button container and locks the drawer closed; leaving up mode shows the
    // container and sets LOCK_MODE_UNDEFINED, so this helper no longer forces a lock.
    if(this is IActionBarNavigation) {
        setDisplayHomeAsUp(isVisibleHomeAsUp)
        if(isVisibleHomeAsUp) {
            if(this is AppCompatActivity)
                supportActionBar?.customView?.findViewById<View>(R.id.homeAsUpContainer)?.visibility = View.GONE
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        else {
            if(this is AppCompatActivity)
                supportActionBar?.customView?.findViewById<View>(R.id.homeAsUpContainer)?.visibility = View.VISIBLE
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } }
}

/**
 * Set home as up to the activity action bar state.
 * If [isVisibleHomeAsUp] is true, it will be visible.
 */
fun AppCompatActivity.setDisplayHomeAsUp(isVisibleHomeAsUp: Boolean) {
    // This does the same as the Activity version. For receivers statically typed as
    // AppCompatActivity, Kotlin picks this more specific extension.
    if(this is IActionBarNavigation) {
        setDisplayHomeAsUp(isVisibleHomeAsUp)
        if(isVisibleHomeAsUp) {
            supportActionBar?.customView?.findViewById<View>(R.id.homeAsUpContainer)?.visibility = View.GONE
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        else {
            supportActionBar?.customView?.findViewById<View>(R.id.homeAsUpContainer)?.visibility = View.VISIBLE
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        }
    }
}

/**
 * Hide activity action bar.
 */
fun Activity.hideActionBar() {
    val navigation = this
    if (navigation is IActionBarNavigation) {
        // The visibility check means hideActionBar is called only while the bar is shown.
        if (navigation.isActionBarVisible()) navigation.hideActionBar()
    }
}

/**
 * Show alert dialog for the activity.
 */
fun Activity.showAlertDialog(message: String, positiveTitle: String, doOnSuccess: () -> Unit, negativeTitle: String, doOnError: () -> Unit) {
    // Because the dialog is not cancelable, back presses and outside touches do not dismiss it.
    // The user must choose, and only the chosen button's callback runs.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(positiveTitle) { di, i ->
            doOnSuccess.invoke()
        }
        .setNegativeButton(negativeTitle) { di, i ->
            doOnError.invoke()
        }
        .setCancelable(false)
        .create()
        .show()
}

/**
 * Show alert dialog for the activity.
 * Dialog has only the positive button.
 */
fun Activity.showAlertDialog(message: String, positiveTitle: String, doOnSuccess: () -> Unit) {
    // This single-button variant is also not cancelable, so pressing the positive button is the
    // only way the user can close it.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(positiveTitle) { di, i ->
            doOnSuccess.invoke()
        }
        .setCancelable(false)
        .create()
        .show()
}

/**
 * Whether keyboard is visible.
 */
fun Activity.isKeyBoardVisible(): Boolean {
    // With no focused view, this returns false even if a keyboard is on screen. isAcceptingText
    // reports that an editor is connected to the input method, not the keyboard's actual
    // visibility.
    return if (currentFocus != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.isAcceptingText
    } else false
}

/**
 * Show keyboard frequently with or without focused view.
 */
fun Context.showKeyBoard(view: View? = null) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no view, toggleSoftInput flips the keyboard state, so it can hide a keyboard that is
    // already shown. With a view, SHOW_IMPLICIT is only a request the system may ignore.
    if (view == null)
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    else
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Hide keyboard frequently with focused view.
 */
fun Activity.hideKeyBoard(view: View? = null){
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The focused view's window token is preferred. The passed view is used only when nothing has
    // focus, and with neither, nothing happens.
    if (currentFocus != null) {
        imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    } else if (view != null) {
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/**
 * Hide keyboard frequently with focused view.
 */
fun Context.hideKeyBoard(view: View? = null){
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // For Activity receivers, Kotlin picks the Activity extension above, so this version runs for
    // receivers typed as plain Context. HIDE_IMPLICIT_ONLY leaves a keyboard shown with
    // SHOW_FORCED on screen; the decor view fallback with flags 0 applies only to activities.
    if (view != null) {
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    } else
        (this as? Activity)?.window?.decorView?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
}

/**
 * Remove fragment from the activity without animation.
 */
fun Activity.removeFragment(fragment: Fragment) {
    if(this is AppCompatActivity)
        // commitAllowingStateLoss avoids an exception after onSaveInstanceState, but the removal
        // can be lost on restore.
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
}

/**
 * Simply add fragment to the activity, replacing a previous fragment with the same tag.
 */
fun Activity.addFragment(fragment: Fragment, tag: String?, backStack: Boolean, container: Int = R.id.fr_container) {
    if (this is AppCompatActivity) {
        // A fragment already under the same tag is removed in its own transaction first. Both
        // commits are queued in order, so the removal runs before the add.
        val prevFragment = supportFragmentManager.findFragmentByTag(tag)
        if (prevFragment != null) {
            supportFragmentManager.beginTransaction().remove(prevFragment).commitAllowingStateLoss()
        }
        val transaction = supportFragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        .add(container, fragment, tag)
        // The back stack entry is named by the tag. Popping it reverses the add, using the pop
        // halves of the fade animations.
        if(backStack) transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }
}

/**
 * Simply replace the fragment in activity home container.
 */
fun Activity.replaceFragment(fragment: Fragment, tag: String?, backStack: Boolean, container: Int = R.id.fr_container, animation: FragmentTransitionAnimation = FragmentTransitionAnimation.FADE) {
    if (this is AppCompatActivity) {
        val prevFragment = supportFragmentManager.findFragmentByTag(tag)
        if (prevFragment != null) {
            supportFragmentManager.beginTransaction().remove(prevFragment).commitAllowingStateLoss()
        }
        val transaction = supportFragmentManager.beginTransaction()
        // The four arguments are enter, exit, popEnter and popExit. For example, SLIDE_TO_LEFT
        // brings the new fragment in from the right and pushes the old one out to the left, and a
        // pop plays the mirror image.
        when(animation){
            FragmentTransitionAnimation.FADE -> {
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            }
            FragmentTransitionAnimation.SLIDE_TO_LEFT -> {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            }
            FragmentTransitionAnimation.SLIDE_TO_RIGHT -> {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
            }
        }
        // replace removes every fragment added to the container before adding this one. The
        // earlier same-tag removal also reaches a fragment held outside this container.
        val replaceTransaction = transaction.replace(container, fragment, tag)
        if(backStack) replaceTransaction.addToBackStack(tag)
        replaceTransaction.commitAllowingStateLoss()
    }
}

/**
 * Find fragment by its tag.
 */
fun Activity.findFragmentByTag(tag:String?):Fragment? =
    if(this is AppCompatActivity) supportFragmentManager.findFragmentByTag(tag) else null

/**
 * Find fragment by its ID, default value is the main container for fragments.
 */
fun Activity.findFragmentById(id: Int = R.id.fr_container):Fragment? =
    if(this is AppCompatActivity) supportFragmentManager.findFragmentById(id) else null

/**
 * Deliver result to the required fragment.
 */
fun Activity?.deliverResult(tag: String?, bndl: Bundle) {
    // The receiver is nullable. A null activity, a non-AppCompat activity, no fragment under the
    // tag, or a fragment that doesn't implement IFragmentDeliver all drop the bundle without
    // error.
    if (this is AppCompatActivity) {
        val prevFragment = supportFragmentManager.findFragmentByTag(tag)
        if (prevFragment is IFragmentDeliver)
            prevFragment.receiveResult(bndl)
    }
}

/**
 * Hide fragment.
 */
fun Activity.hideFragment(fr: Fragment) {
    // hide only hides the fragment's view and keeps it added with its state, so showFragment can
    // reveal it again.
    if(this is AppCompatActivity) supportFragmentManager.beginTransaction().hide(fr).commitAllowingStateLoss()
}

/**
 * Show fragment.
 */
fun Activity.showFragment(fr: Fragment) {
    if(this is AppCompatActivity) supportFragmentManager.beginTransaction().show(fr).commitAllowingStateLoss()
}
