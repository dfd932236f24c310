/*
 * Hosts the meeting history as a list tab and a map tab, and rebuilds the chosen tab when the
 * fragment starts again. Each child fragment receives the screen's arguments plus the current
 * filter through filterBundle. A new choice in the filter dialog is pushed to all children at
 * once. A tab switch hides the other child and attaches the chosen one. getContentFragment creates
 * children on demand and remembers the map fragment so that onStart can restore it.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.base.AbstractMainFeedFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.list.ListMeetingsFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.map.MeetingsMapFragment
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.hideFragment
import pro.theboard.utils.extensions.setDisplayHomeAsUp

/**
 * Meeting history: a list tab and a map tab. The filter (the player's own meetings or the
 * region's) is chosen from the filter menu and handed to both tabs under MEETING_FILTER.
 */
class MainMeetingsHistoryFragment : AbstractMainFeedFragment<Meeting>() {

    override fun getLayoutId(): Int = R.layout.fragment_report_incident

    /**
     * onStart reads this state to rebuild the tabs. filterValue reaches the children under
     * MEETING_FILTER.
     */
    private var selectedTab = LIST_TAB
    private var filterValue = PERSONAL_SORT
    /**
     * Kept so that onStop can dismiss an open filter dialog.
     */
    private var filterDialog: AlertDialog? = null
    /**
     * Set whenever getContentFragment creates the map, so a non-null value means the map was
     * opened at least once.
     */
    private var mapFragment: Fragment? = null

    override val listTabTitle: String
        get() = getSydaLioString(R.string.feed_listview)

    override val mapTabTitle: String
        get() = getSydaLioString(R.string.feed_mapview)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setDisplayHomeAsUp(true)
        setTitle(getSydaLioString(R.string.leaderboard_home_meetings_history_button))
    }

    override fun onStart() {
        super.onStart()
        // On stop the tab fragments are removed and the map's state is kept for the first
        // fragment attached afterwards, so the map is attached first whenever it was open before.
        if (selectedTab == MAP_TAB || mapFragment != null) {
            attachContentFragment(MeetingsMapFragment.TAG, filterBundle())
        }
        if (selectedTab == LIST_TAB) {
            // When the list is shown, an earlier map is hidden before the list is attached.
            mapFragment?.let { activity?.hideFragment(it) }
            attachContentFragment(ListMeetingsFragment.TAG, filterBundle())
        }
        // Runs last so the tab bar matches selectedTab once the children are attached.
        setActiveTab(selectedTab)
    }

    override fun onStop() {
        filterDialog?.dismiss()
        super.onStop()
    }

    override fun onDestroyView() {
        activity?.setDisplayHomeAsUp(false)
        activity?.setTitle(getStoredBarTitle())
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.filter_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (R.id.filter_item == item.itemId) {
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showFilterDialog() {
        // filters and titles are parallel arrays. The dialog's index which maps to filters[which],
        // and indexOf marks the current filter as checked.
        val filters = intArrayOf(PERSONAL_SORT, REGION_SORT)
        val titles = arrayOf(getSydaLioString(R.string.leaderboard_meetings_history_filter_personal),
            getSydaLioString(R.string.leaderboard_meetings_history_filter_region))
        filterDialog = AlertDialog.Builder(activity!!)
            .setSingleChoiceItems(titles, filters.indexOf(filterValue)) { dialog, which ->
                dialog.dismiss()
                // Cleared so that onStop does not dismiss a dialog that is already closed.
                filterDialog = null
                // Choosing the filter already in use does nothing. For example, picking the region
                // entry while on PERSONAL_SORT sets filterValue to 1 and notifies all children.
                if (filters[which] != filterValue) {
                    filterValue = filters[which]
                    notifyAllInnerFragments(filterBundle())
                }
            }
            .create()
        filterDialog?.show()
    }

    /**
     * The arguments this screen was opened with, plus the current filter.
     */
    private fun filterBundle(): Bundle = Bundle(arguments ?: Bundle.EMPTY).apply {
        // The arguments are copied, so putInt never changes the screen's own arguments.
        putInt(MEETING_FILTER, filterValue)
    }

    override fun onListTabSelected() {
        selectedTab = LIST_TAB
        // The map is found by its tag rather than through mapFragment, so only a map that is
        // actually attached is hidden.
        activity?.findFragmentByTag(MeetingsMapFragment.TAG)?.let {
            activity?.hideFragment(it)
        }
        attachContentFragment(ListMeetingsFragment.TAG, filterBundle())
    }

    override fun onMapTabSelected() {
        selectedTab = MAP_TAB
        activity?.findFragmentByTag(ListMeetingsFragment.TAG)?.let {
            activity?.hideFragment(it)
        }
        attachContentFragment(MeetingsMapFragment.TAG, filterBundle())
    }

    override fun getContentFragment(tag: String): Fragment {
        return when (tag) {
            // Any tag other than the map's tag yields a new list fragment.
            MeetingsMapFragment.TAG -> MeetingsMapFragment.newInstance(filterBundle()).also { mapFragment = it }
            else -> ListMeetingsFragment.newInstance(filterBundle())
        }
    }

    companion object {
        const val MEETING_FILTER = "pro.theboard.hyvinka_meeting_filter"
        const val PERSONAL_SORT = 0
        const val REGION_SORT = 1

        fun newInstance(bndl: Bundle): MainMeetingsHistoryFragment {
            return MainMeetingsHistoryFragment().apply { arguments = bndl }
        }
    }
}
