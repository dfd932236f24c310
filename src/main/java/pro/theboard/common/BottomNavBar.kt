package pro.theboard.common

import android.content.Context
import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.lapioworks.cards.R

import pro.theboard.common.cards.CardsPollsFragment
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.common.home.HomeFragment
import pro.theboard.common.sdp_leaderboard.GamificationMainFragment
import pro.theboard.notification.share.ShareController
import pro.theboard.storage.ApplicationSettings

/**
 * The main screen's bottom bar. Its five slots open the tab roots in a fixed order: home, cards,
 * events, feedback (the Open311 reports when Open311 is on) and leaderboard. A slot whose feature
 * the configuration does not permit is hidden and opens nothing. A tab root is tagged by the
 * canonical name of its class.
 */
class BottomNavBar : BottomNavigationView {

    /**
     * Receives the taps on the bar and the requests to open a tab root with data (a shared or
     * pushed item).
     */
    interface OnNavigationBottomSelectedListener : BottomNavigationView.OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(tag: String, bndl: Bundle)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The order of this array is the bar's order: a slot's position is its index plus one, and the
     * start tab falls back to the first visible slot in this order.
     */
    private val slots = intArrayOf(
            R.id.action_first_tab,
            R.id.action_second_tab,
            R.id.action_third_tab,
            R.id.action_fourth_tab,
            R.id.action_fifth_tab
    )

    /**
     * The class of the tab root that the slot opens, or null when the slot is unknown or its
     * feature is off.
     */
    private fun getTabClass(itemId: Int, settings: ApplicationSettings): Class<out Fragment>? =
            when (itemId) {
                R.id.action_first_tab ->
                    if (settings.isHomeScreenPermitted) HomeFragment::class.java else null
                R.id.action_second_tab ->
                    if (settings.isCardsPermitted) CardsPollsFragment::class.java else null
                R.id.action_third_tab ->
                    if (settings.isEventsEnabledPermitted) EventListFragment::class.java else null
                // Open311 is checked before feedback. When both are permitted, slot four opens the
                // geo reports, and the feedback list's tag then belongs to no slot.
                R.id.action_fourth_tab -> when {
                    settings.isOpen311Permitted() -> MainGeoReportFragment::class.java
                    settings.isFeedbackPermitted -> MainPageFeedFragment::class.java
                    else -> null
                }
                R.id.action_fifth_tab ->
                    if (settings.isLeaderboardScreenPermitted) GamificationMainFragment::class.java else null
                else -> null
            }

    /**
     * A slot whose feature is off is hidden. An id missing from the menu is skipped.
     */
    fun setupItemsVisibility(settings: ApplicationSettings) {
        for (itemId in slots) {
            menu.findItem(itemId)?.isVisible = getTabClass(itemId, settings) != null
        }
    }

    fun getItemTagByItemId(itemId: Int, settings: ApplicationSettings): String? =
            getTabClass(itemId, settings)?.canonicalName

    /**
     * A null tag, or the tag of a root no permitted slot opens, gives null.
     */
    fun getItemIdByTag(tag: String?, settings: ApplicationSettings): Int? {
        if (tag == null) return null
        return slots.firstOrNull { getItemTagByItemId(it, settings) == tag }
    }

    /**
     * Null when the selected slot's feature has since been turned off.
     */
    fun getCurrentTabTagByPosition(settings: ApplicationSettings): String? =
            getItemTagByItemId(selectedItemId, settings)

    /**
     * A new instance of the slot's tab root, without arguments.
     */
    fun getMenuFragment(itemId: Int, settings: ApplicationSettings): Fragment? =
            getTabClass(itemId, settings)?.newInstance()

    /**
     * The slot of the tab root, counted from 1 (first tab) to 5 (fifth tab); -1 when no visible
     * slot opens it.
     */
    fun getFragmentPositionOnBottomNavigationBar(tag: String?, settings: ApplicationSettings): Int {
        val itemId = getItemIdByTag(tag, settings) ?: return -1
        // The index is counted from 0, so the third slot gives 2 + 1 = 3. The result is never 0,
        // because the id came from the same array.
        return slots.indexOf(itemId) + 1
    }

    /**
     * The tab to open at start: the one for a pending shared or pushed item (a feedback, else a
     * card, else an event), when a visible slot opens it; otherwise the first visible slot.
     */
    fun getStartFragmentTAG(settings: ApplicationSettings, shareController: ShareController): String? {
        // Only the first pending kind counts. A pending feedback on a bar without the feedback
        // list falls through to the first visible slot, not to a pending card or event.
        val sharedTag = when {
            shareController.hasSharedMessage("pro.theboard.hyvinka_feedback_shared_id") ->
                MainPageFeedFragment::class.java.canonicalName
            settings.isCardsPermitted && shareController.hasSharedMessage("card_value_id") ->
                CardsPollsFragment::class.java.canonicalName
            settings.isEventsEnabledPermitted && shareController.hasSharedMessage("home_page_evnt") ->
                EventListFragment::class.java.canonicalName
            else -> null
        }
        // This drops a shared tag that no visible slot opens, for example the feedback list while
        // slot four opens the geo reports.
        if (getItemIdByTag(sharedTag, settings) != null) {
            return sharedTag
        }
        // Null when every feature is off.
        return slots.asSequence().mapNotNull { getItemTagByItemId(it, settings) }.firstOrNull()
    }

    /**
     * Shows or hides a dot on the slot's tab; an unknown item id changes nothing.
     */
    fun showNotification(itemId: Int, show: Boolean) {
        // Nothing happens unless the first child is the menu view.
        val menuView = getChildAt(0) as? BottomNavigationMenuView ?: return
        val itemView = (0 until menuView.childCount)
                .map { menuView.getChildAt(it) }
                .filterIsInstance<BottomNavigationItemView>()
                .firstOrNull { it.itemData?.itemId == itemId } ?: return
        // The dot is made on first show and then kept. Hiding a tab that never had one adds no
        // view.
        var badge = itemView.findViewWithTag<View>(BADGE_TAG)
        if (badge == null) {
            if (!show) return
            val size = resources.getDimensionPixelSize(R.dimen.bottom_bar_badge_size)
            badge = View(context).apply {
                tag = BADGE_TAG
                setBackgroundResource(R.drawable.main_marker_dot)
            }
            val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.bottom_bar_badge_top_margin)
                leftMargin = resources.getDimensionPixelSize(R.dimen.bottom_bar_badge_left_margin)
            }
            itemView.addView(badge, params)
        }
        // The dot is hidden rather than removed, so showing it again reuses the same view.
        badge.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val BADGE_TAG = "bottom_bar_badge"
    }
}
