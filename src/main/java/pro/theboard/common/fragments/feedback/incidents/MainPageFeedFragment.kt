/*
 * Shows the feedback feed as a list or a map content fragment, switched by tabs from the base
 * class. A FeedbackModelView scoped to the activity holds the shared state: the active tab, the
 * checked categories and the network state. On start, the saved tab decides which content fragment
 * is attached, and the shared id from the arguments is passed to it. The filter menu item is shown
 * only when there is more than one category and the network is up. The filter dialog edits the
 * category selection; Apply saves it and reloads the feed with old data cleared.
 */
package pro.theboard.common.fragments.feedback.incidents

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.AbstractMainFeedFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import pro.theboard.common.fragments.feedback.incidents.feed.FeedListFragment
import pro.theboard.common.fragments.feedback.incidents.feed.FeedbackMapFragment
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.hideFragment
import pro.theboard.utils.extensions.setupCustomView
import pro.theboard.utils.extensions.setupFilterMainCheckBox
import pro.theboard.utils.extensions.showActionBar

import rx.functions.Action1

class MainPageFeedFragment : AbstractMainFeedFragment<Feedback>(), IFragmentDeliver {

    /**
     * The view model is scoped to the activity, so it outlives this fragment and is shared with
     * the activity's other fragments. The first access needs an attached activity and throws
     * otherwise; onAttach is the first place that reads it.
     */
    protected val modelProvider by lazy { ViewModelProviders.of(activity!!).get(FeedbackModelView::class.java) }
    override fun getLayoutId(): Int = R.layout.fragment_report_incident
    /**
     * A value of -1 means there is no shared item. It is reset on every tab switch, so the id only
     * reaches the content fragment attached when the saved tab is restored.
     */
    private var shareHash = -1
    /**
     * Written by the networkState observer and read when the filter item's visibility is computed;
     * it stays false until the first network emission.
     */
    private var hasAvailableNetwork = false

    var savedAppBarElevation = 0f
    private var filterDialog: AlertDialog? = null

    override fun onDetach() {
        lifecycle.removeObserver(modelProvider)
        super.onDetach()
    }

    override fun onStop() {
        super.onStop()
        // Dismisses any open filter dialog so it does not stay on screen after the fragment stops;
        // the filterDialog field keeps its reference.
        filterDialog?.dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycle.addObserver(modelProvider)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.showActionBar(false)
        setupNetworkState()
        handleAppBarElevation()
        // A missing argument or a missing key both give -1, the "no shared item" value.
        shareHash = arguments?.getInt("pro.theboard.hyvinka_feedback_shared_id") ?: -1
        activity?.setTitle(getSydaLioString(R.string.feedback_title))
    }

    override fun onDestroyView() {
        // Puts back the elevation that handleAppBarElevation saved before setting it to 0.
        activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)?.elevation = savedAppBarElevation
        super.onDestroyView()
    }

    protected fun handleAppBarElevation() {
        // Remember the current elevation so it can be restored in onDestroyView
        savedAppBarElevation = activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)?.elevation ?: 0f
        activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)?.elevation = 0f
    }

    override fun onStart() {
        super.onStart()
        with(modelProvider) {
            restoreFeedFragment()
        }
    }

    private fun restoreFeedFragment() {
        val restoreTabState = modelProvider.tabState.value
        val bundle = Bundle().apply { putInt("pro.theboard.hyvinka_feedback_shared_id", shareHash) }
        // No saved tab falls back to the list; unknown tab values attach nothing
        when (restoreTabState) {
            null, LIST_TAB -> attachContentFragment("feed_list_fragment", bundle)
            MAP_TAB -> attachContentFragment("feedback_map_frament", bundle)
        }
        // The raw saved value is passed on, null included, even when no content fragment was
        // attached for it.
        setActiveTab(restoreTabState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.filter_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        setupMenuVisibility(menu)
    }

    private fun setupMenuVisibility(menu: Menu?) {
        val observer = modelProvider.getCheckedCategories()
        // Each menu preparation replaces the previous observer, which is bound to this fragment's
        // lifecycle, so only one is kept.
        observer.removeObservers(this)
        // The observer is tied to this fragment's lifecycle. It re-evaluates visibility each time
        // the category list changes.
        observer.observe(this, Observer {
            val filterItem = menu?.findItem(R.id.filter_item)
            // For example, one category hides the item; two categories with network show it; two
            // categories without network hide it.
            filterItem?.isVisible = it != null && it.size > 1 && hasAvailableNetwork
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (R.id.filter_item == item.itemId) {
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showFilterDialog() {
        val checkedCategories = modelProvider.getCheckedCategories()
        // Observes on the activity's lifecycle. The observer removes itself after building the
        // dialog, so later category updates do not open more dialogs.
        checkedCategories.observe(activity!!, Observer { categoryList ->
            val adapter = FilterCategoryAdapter.newInstance(activity, R.layout.filter_checkbox_item, categoryList)
            filterDialog = buildFilterDialog(adapter)
            // Cancelling saves the adapter's restoredItems, not its edited collection, and does
            // not reload the feed.
            filterDialog!!.setOnCancelListener { dialog ->
                with(adapter) {
                    val items = restoredItems
                    modelProvider.saveCheckedCategories(items)
                    dialog.dismiss()
                    filterDialog = null
                }
            }
            filterDialog!!.show()
            // Only the first emission is needed to build the dialog
            modelProvider.getCheckedCategories().removeObservers(activity!!)
        })
    }

    private fun buildFilterDialog(categoryAdapter: FilterCategoryAdapter): AlertDialog {
        val builder = AlertDialog.Builder(activity!!).apply {
            setPositiveButton(getSydaLioString(R.string.apply), getDialogPositiveButtonListener())
            setAdapter(categoryAdapter, null)
        }
        val customView = builder.setupCustomView(activity!!, R.layout.filter_item_title)
        // The main checkbox in the custom title reports a state, which enables or disables Apply.
        // Before the dialog is assigned to filterDialog, the callback does nothing.
        builder.setupFilterMainCheckBox(customView, categoryAdapter, Action1<Boolean> { isEnabled ->
            filterDialog?.let {
                it.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isEnabled
            }
        })
        val dialog = builder.create()
        // Set after create() because the dialog's list view exists only once the dialog is built;
        // setAdapter was given a null click listener.
        dialog.listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, pos, _ ->
            changeItemState(parent, pos, customView)
        }
        return dialog
    }

    private fun getDialogPositiveButtonListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, _ ->
            val listView = (dialog as AlertDialog).listView
            val adapter = listView.adapter as FilterCategoryAdapter
            val collection = adapter.collection
            with(modelProvider) {
                saveCheckedCategories(collection)
                // Clearing old data makes the reloaded feed show only items for the newly saved
                // categories.
                getFeed(needToClearOldData = true)
            }
        }
    }

    private fun changeItemState(parent: AdapterView<*>, position: Int, view: View?) {
        filterDialog?.let {
            val filterStateAdapter = parent.adapter as ISelectionStateFilter
            filterStateAdapter.inversePositionState(position)
            val layout = it.getButton(AlertDialog.BUTTON_POSITIVE)
            // For example, unchecking the last selected category drops the count to 0, which
            // disables Apply until a category is checked again.
            layout.isEnabled = filterStateAdapter.getSelectedCount() != 0
            // The view is the custom title view from setupCustomView. The select-all box mirrors
            // whether every item is now selected.
            val checkedAll = view?.findViewById<View>(R.id.checkAllbox) as CheckBox
            checkedAll?.isChecked = filterStateAdapter.isSelectedAll()
        }
    }

    /**
     * A shared feedback that arrives while this tab is open goes on to the list and map.
     */
    override fun receiveResult(bundle: Bundle) {
        notifyAllInnerFragments(bundle)
    }

    override fun onMapTabSelected() {
        shareHash = -1
        // The switch only happens when the list fragment is found. Otherwise nothing is hidden or
        // attached, no analytics event is sent and the tab state is not saved.
        activity?.findFragmentByTag("feed_list_fragment")?.let {
            activity?.hideFragment(it)
            // Attached without a bundle, so the shared id is not passed on a manual switch.
            attachContentFragment("feedback_map_frament")
            AnaliticsEventHelper().feedbackMapClicked()
            modelProvider.saveTabState(MAP_TAB)
        }
    }

    override fun onListTabSelected() {
        shareHash = -1
        activity?.findFragmentByTag("feedback_map_frament")?.let {
            activity?.hideFragment(it)
            // Same rule as the map switch: nothing happens unless the map fragment exists.
            attachContentFragment("feed_list_fragment")
            AnaliticsEventHelper().feedbackListClicked()
            modelProvider.saveTabState(LIST_TAB)
        }
    }

    override fun getContentFragment(tag: String): Fragment {
        return when (tag) {
            "feed_list_fragment" -> {
                return FeedListFragment()
            }
            "feedback_map_frament" -> {
                // The map fragment always gets an empty bundle here; any shared id only arrives
                // through the bundle given to attachContentFragment. Unknown tags fall back to the
                // list fragment.
                return FeedbackMapFragment.newInstance(Bundle.EMPTY)
            }
            else -> FeedListFragment()
        }
    }

    override val listTabTitle get() = getSydaLioString(R.string.feed_listview)

    override val mapTabTitle get() = getSydaLioString(R.string.feed_mapview)

    private fun setupNetworkState() {
        val networkState = modelProvider.networkState
        networkState.observe(activity!!, Observer { state ->
            if (isVisible) activity!!.invalidateOptionsMenu()
            hasAvailableNetwork = state!!.isNetworkAvailable
        })
    }

    companion object {
        const val DEFAULT_LIMIT_UPLOAD = 20
        /**
         * A null bundle leaves arguments null, so shareHash becomes -1 in onViewCreated.
         */
        fun newInstance(bundle: Bundle?): MainPageFeedFragment {
            return MainPageFeedFragment().apply { arguments = bundle }
        }
    }
}
