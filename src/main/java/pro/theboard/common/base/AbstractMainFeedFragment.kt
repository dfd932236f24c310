package pro.theboard.common.base

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.ConcurrentHashMap
import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.common.fragments.feedback.onFeedbackSelectListener
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.hyvinka.R
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.removeFragment
import pro.theboard.utils.extensions.showFragment

/**
 * Base class for tabbed fragments with a list tab and a map tab.
 */

abstract class AbstractMainFeedFragment<F> : BaseBoardFragment(), onFeedbackSelectListener {

    /**
     * Tab position last chosen; it starts on the list tab and is kept even while the view is not
     * visible.
     */
    private var selectedTab = LIST_TAB
    /**
     * Map which will hold the fragments embedded in the active tab, keyed by tag.
     */
    private val activeFragments = ConcurrentHashMap<String, Fragment>()
    /**
     * Current active [OnSaveInstanceStateListener]
     */
    protected var activeStateListener: OnSaveInstanceStateListener? = null

    private val ACTIVE_TAB = "feedMain_selected_tab"
    /**
     * Bundle which will contain inner fragment's bundle data which should
     * restore once inner fragment is attached.
     */
    private var childFragmentBundleStore: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The cast assumes the host is an AppCompatActivity and throws ClassCastException for any
        // other host.
        if ((activity as AppCompatActivity).supportActionBar != null) {
            val actionBar = (activity as AppCompatActivity).supportActionBar
            if (!actionBar!!.isShowing) {
                showActionBar()
            }
        }
    }

    override fun onStop() {
        //Remove all embedded fragment instances and cache the bundle
        for ((key, value) in activeFragments) {
            if (value is OnSaveInstanceStateListener) {
                // A single bundle is kept; when several listeners are stored, the last one
                // iterated overwrites the rest.
                childFragmentBundleStore = value.saveInstanceData()
            }
            val activity = activity
            if (activity != null) {
                activity.removeFragment(value)
            }
            // The map ends empty after stop, so later notifications reach no inner fragment until
            // one is attached again.
            activeFragments.remove(key)
        }
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutId(), container, false)
        configureTabs(view)
        return view
    }

    private fun configureTabs(view: View) {
        val tabHost = view.findViewById<TabLayout>(R.id.tabs)
        val listTab = tabHost.newTab()
        listTab.setText(listTabTitle)
        tabHost.addTab(listTab)
        val mapTab = tabHost.newTab()
        mapTab.setText(mapTabTitle)
        tabHost.addTab(mapTab)
        // Tabs are added list first, then map, so tab positions 0 and 1 match LIST_TAB and
        // MAP_TAB.
        tabHost.addOnTabSelectedListener(onTabSelectedListener)
    }

    /**
     * Each read builds a new listener object; it is read only once, in configureTabs.
     */
    private val onTabSelectedListener: TabLayout.OnTabSelectedListener
        get() = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stored before dispatching, so the subclass callbacks can already read the new
                // tab.
                selectedTab = tab.position
                when (tab.position) {
                    LIST_TAB -> {
                        onListTabSelected()
                    }
                    MAP_TAB -> {
                        onMapTabSelected()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        }

    /**
     * Only fragments kept in activeFragments that implement IFragmentDeliver receive the bundle;
     * others are skipped.
     */
    protected fun notifyAllInnerFragments(bndl: Bundle) {
        val iterator = activeFragments.entries.iterator()
        while (iterator.hasNext()) {
            val (_, value) = iterator.next()
            if (value is IFragmentDeliver) {
                value.receiveResult(bndl)
            }
        }
    }

    protected open fun setActiveTab(tab: Int?) {
        if (tab != null) {
            selectedTab = tab
            // Before the view is visible only the index is stored; the tab widget is not touched.
            if (isVisible) {
                val tabLayout = view!!.findViewById<TabLayout>(R.id.tabs)
                val activeTab = tabLayout.getTabAt(selectedTab)
                // getTabAt returns null outside 0 and 1, so any other value throws here.
                activeTab!!.select()
            }
        }
    }

    /**
     * Attach the embedded [Fragment] to [com.lapioworks.cards.R.id.feedbackContentContainer] in the current active tab.
     * If the same instance of the content fragment already exists and it is hidden then immediately
     * show the view and notify it. ([IFragmentDeliver.receiveResult]). If the same instance of the content
     * fragment already exists and it is being removed then save this instance in [activeFragments] and attach it.
     *
     *
     * If this [Fragment] is attached after it has been removed then restore data saved in the [childFragmentBundleStore]
     *
     * @param tag    tag to find the content fragment using [android.support.v4.app.FragmentManager]
     * @param bndl   data which should pass to the newly created instance of [Fragment]
     */
    protected fun attachContentFragment(tag: String, bndl: Bundle = Bundle.EMPTY) {
        // Without an attached activity no lookup happens and a new fragment is always created.
        val currentActiveFragment = if (activity != null) activity!!.findFragmentByTag(tag) else null
        var contentFragment: Fragment?
        if (currentActiveFragment == null) {
            //No previous fragment found so create, save and show it.
            contentFragment = getContentFragment(tag)!!
            updateActiveFragmentInstance(contentFragment)
            saveFragment(tag, contentFragment)
            // Arguments are set before the add call so the fragment sees them when it is created.
            contentFragment.setArguments(bndl)
            if (activity != null) {
                activity!!.addFragment(contentFragment, tag, false, com.lapioworks.cards.R.id.feedbackContentContainer)
            }
        } else if (currentActiveFragment.isHidden) {
            //Cache the instance of the active fragment
            contentFragment = currentActiveFragment
            updateActiveFragmentInstance(currentActiveFragment)
            //Shown the embedded fragment. This action will make fragment alive
            if (activity != null) {
                activity!!.showFragment(currentActiveFragment)
            }
            //Deliver the data to the embedded fragment.
            (currentActiveFragment as IFragmentDeliver).receiveResult(bndl)
        } else if (currentActiveFragment.isRemoving) {
            //Cache the instance of the active fragment
            contentFragment = currentActiveFragment
            updateActiveFragmentInstance(currentActiveFragment)
            saveFragment(tag, currentActiveFragment)
            //Update the arguments
            contentFragment!!.setArguments(bndl)
            if (activity != null) {
                activity!!.addFragment(contentFragment, tag, false, com.lapioworks.cards.R.id.feedbackContentContainer)
            }
        } else {
            contentFragment = currentActiveFragment
        }
        //Fragment is removed so restore its data.
        if (childFragmentBundleStore != null) {
            (contentFragment as OnSaveInstanceStateListener).restoreInstanceDate(childFragmentBundleStore!!)
            // Cleared so the saved bundle is restored only once, into the first fragment attached
            // after stop.
            childFragmentBundleStore = null
        }
    }

    /**
     * Save the instance of [Fragment] in [activeFragments]
     * @param tag Unique Key to use as key
     * @param fr  instance of [Fragment]
     */
    private fun saveFragment(tag: String, fr: Fragment) {
        // The first instance stored for a tag is kept; later ones are not put in the map.
        if (!activeFragments.containsKey(tag)) {
            activeFragments!!.put(tag, fr)
        }
    }

    /**
     * Update the [activeStateListener] with indicated fragment if it implements [OnSaveInstanceStateListener]
     *
     * @param fragment instance of active fragment
     */
    private fun updateActiveFragmentInstance(fragment: Fragment) {
        // Fragments that do not implement the listener leave the previous activeStateListener in
        // place.
        if (fragment is OnSaveInstanceStateListener) {
            activeStateListener = fragment
        }
    }

    protected abstract fun getLayoutId(): Int

    protected abstract val listTabTitle: String

    protected abstract val mapTabTitle: String

    protected abstract fun getContentFragment(tag: String): Fragment?

    companion object {
        @JvmField
        val LIST_TAB = 0
        @JvmField
        var MAP_TAB = 1
        const val NO_VALUE = -1
    }
}
