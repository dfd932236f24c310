/*
 * Shows a paged list of feedback items in a RecyclerView, backed by an activity-scoped
 * FeedbackModelView. When the view is created, it wires the list, subscribes to network state, the
 * cached local feed and categories, and shows a progress indicator. The first cached result fills
 * the adapter and starts a network reload that clears old data. The feed observer then sends each
 * LOADING, ERROR or SUCCESS state to handlers that merge pages and toggle the progress, refresh
 * and empty views. Each observer is stored in a field so it is registered once against the
 * activity and removed in onDestroyView. Join and share actions and shared ids open dialogs or the
 * details fragment.
 */
package pro.theboard.common.fragments.feedback.incidents.feed

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.BoardApp
import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.custom_views.dialogs.FieldConfirmDialog
import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.common.fragments.adapter.FeedbackAdapter
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackCreationFragment
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackDetailsFragment
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.feedback.Comment
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.storage.Account
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.EmailUtil
import pro.theboard.utils.ShareUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.addFragment

class FeedListFragment : BaseBoardFragment(), FeedbackAdapter.OnItemClickListener,
        FeedbackAdapter.OnCommentClickListener, FeedbackAdapter.OnJoinListener,
        FeedbackAdapter.OnShareListener, FieldConfirmDialog.OnReplyConfirmation,
        OnSaveInstanceStateListener, IFragmentDeliver {

    /**
     * Scoped to the activity, so the same instance is shared by every fragment of that activity.
     * The lazy getter needs the fragment to be attached, because activity!! throws otherwise;
     * onAttach is the first place it is read.
     */
    private val modelProvider: FeedbackModelView by lazy {
        ViewModelProviders.of(activity!!).get(FeedbackModelView::class.java)
    }

    /**
     * Kept in a field so saveInstanceData can capture the scroll state and initializeIncidents can
     * restore it.
     */
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Created once and reused when the view is recreated, so loaded items survive view
     * destruction.
     */
    private var incidentsAdapter: FeedbackAdapter? = null
    /**
     * Each observer is registered with the activity as its lifecycle owner, so it would outlive
     * this view; onDestroyView removes it and sets it to null so the next view registers it again.
     */
    private var feedObserver: Observer<FeedbackModelView.FeedbackWrapper>? = null
    private var localFeedObserver: Observer<FeedbackModelView.FeedbackWrapper>? = null
    private var categoryObserver: Observer<MutableList<FilterCategory>>? = null
    private var networkObserver: Observer<FeedbackModelView.NetworkState>? = null
    private var singleFeedbackObserver: Observer<Feedback>? = null

    /**
     * Non-null only while the dialog exists; its dismiss listener sets it back to null.
     */
    private var emailConfirmDialog: FieldConfirmDialog? = null
    private var shareDialog: Dialog? = null
    /**
     * The item waiting for email confirmation; onReplyConfirmation reads it after the user submits
     * an address.
     */
    private var joinFeedback: Feedback? = null

    private val SELECTED_POSITION = "feed_selected_position"
    /**
     * Pending scroll state from restoreInstanceDate; initializeIncidents applies it once and then
     * clears it.
     */
    private var restoredState: Parcelable? = null
    /**
     * Updated by the network observer; it gates paging, joining and the loading indicators, and
     * starts as true until the first state arrives.
     */
    private var hasAvailableNetwork = true

    private var joinObserver: Observer<FeedbackModelView.JoinFeedback>? = null
    /**
     * -1 means no shared item is pending; only positive ids open one, and the single-feedback
     * observer resets it after the item arrives.
     */
    private var sharedFeedID = -1

    /**
     * Registers the view model with this fragment's lifecycle, reads categories and discards the
     * result, then registers the join observer early with id -1, which that observer ignores.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycle.addObserver(modelProvider)
        modelProvider.categories
        joinUserToFeedback()
    }

    override fun onDestroyView() {
        // Drops every activity-owned observer of the join LiveData before the per-field removals
        // below.
        modelProvider.joinToConversation().removeObservers(activity!!)
        if (localFeedObserver != null) {
            modelProvider.localFeed.removeObserver(localFeedObserver!!)
            localFeedObserver = null
        }

        if (feedObserver != null) {
            modelProvider.getFeed().removeObserver(feedObserver!!)
            feedObserver = null
        }
        if (networkObserver != null) {
            modelProvider.networkState.removeObserver(networkObserver!!)
            networkObserver = null
        }
        if (joinObserver != null) {
            modelProvider.joinToConversation().removeObserver(joinObserver!!)
            joinObserver = null
        }
        if (singleFeedbackObserver != null) {
            modelProvider.getSingleFeedback().removeObserver(singleFeedbackObserver!!)
            singleFeedbackObserver = null
        }

        super.onDestroyView()
    }

    override fun onDetach() {
        // Pairs with the addObserver call in onAttach.
        lifecycle.removeObserver(modelProvider)
        super.onDetach()
    }

    /**
     * The fab is hidden together with the fragment; showing the fragment again logs the
     * list-opened event.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            requireView().findViewById<FloatingActionButton>(R.id.fab)?.hide()
        } else {
            AnaliticsEventHelper().feedbackListOpened()
            requireView().findViewById<FloatingActionButton>(R.id.fab)?.show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_incident_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: it creates the adapter that showLoading and every observer dereference
        // with !!.
        initializeIncidents()
        setupNetworkState()
        requireView().findViewById<Button>(R.id.tryAgainButton).setOnClickListener { tryAgain() }
        requireView().findViewById<FloatingActionButton>(R.id.fab)?.setOnClickListener { addNewFeedIncident() }
        requireView().findViewById<FloatingActionButton>(R.id.fab)?.show()

        // getLocalFeed already calls showLoading; with an empty adapter, showLoading shows the
        // full-screen progress container.
        getLocalFeed()
        showLoading()

        getCategories()

        // Missing arguments or a missing key both give -1, so the shared item is opened only when
        // a positive id was passed.
        sharedFeedID = arguments?.getInt("pro.theboard.hyvinka_feedback_shared_id", -1) ?: -1
        if (sharedFeedID > 0) {
            openSharedFeedback()
        }
    }

    /**
     * Listeners are attached again on every view creation, but the adapter itself is built only
     * when none exists yet.
     */
    private fun initializeIncidents() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(getOnRefreshListener())
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.swipe_refresh_layout_color)

        requireView().findViewById<RecyclerView>(R.id.incidentList).addOnScrollListener(getRecycleOnScrollListener())
        requireView().findViewById<RecyclerView>(R.id.incidentList).itemAnimator = DefaultItemAnimator()
        // Keeps up to 33 off-screen item views bound.
        requireView().findViewById<RecyclerView>(R.id.incidentList).setItemViewCacheSize(33)
        requireView().findViewById<RecyclerView>(R.id.incidentList).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_LOW
        requireView().findViewById<RecyclerView>(R.id.incidentList).isDrawingCacheEnabled = true

        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.incidentList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.incidentList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.incidentList).addItemDecoration(DividerIncidentsDecoration())
        if (incidentsAdapter == null) {
            incidentsAdapter = FeedbackAdapter(activity)
        }

        incidentsAdapter?.let {
            it.setOnItemClickListener(this@FeedListFragment)
            it.setCommentClickListener(this@FeedListFragment)
            it.setJoinListener(this@FeedListFragment)
            it.setShareListener(this@FeedListFragment)
            requireView().findViewById<RecyclerView>(R.id.incidentList).adapter = it
        }
        // Applied after the adapter is attached, so the layout manager can restore the saved
        // position against real items.
        if (restoredState != null) {
            layoutManager?.onRestoreInstanceState(restoredState)
            restoredState = null
        }
    }

    private fun getRecycleOnScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The fab comes back whenever scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requireView().findViewById<FloatingActionButton>(R.id.fab)?.show()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling up or staying still keeps the fab visible; scrolling down, or any
                // scroll while the fragment is hidden, hides it.
                if (dy <= 0 && isVisible) {
                    requireView().findViewById<FloatingActionButton>(R.id.fab)?.show()
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.fab)?.hide()
                }
                preloadNewItems(recyclerView)
            }

            // Requests the next page once the end of the loaded items is reached
            private fun preloadNewItems(recyclerView: RecyclerView) {
                // A page is requested only when the total is known (greater than 0), more items
                // exist than are loaded, the last visible position has reached at least count, the
                // network is up, and no page is already loading. For example, with count 20 and
                // totalCount 45, reaching position 20 requests offset 20 with lastId set to the id
                // of item 19. Position 20 is a row past the loaded items.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                val previousTotal = incidentsAdapter!!.count.toLong()

                if (incidentsAdapter!!.totalCount > 0) {
                    if (incidentsAdapter!!.totalCount > previousTotal.toInt()) {
                        if (lastVisiblePosition >= incidentsAdapter!!.count && hasAvailableNetwork) {
                            if (!incidentsAdapter!!.isInLoadActiveState) {
                                val feedId = incidentsAdapter!!.getItem(incidentsAdapter!!.count - 1).id
                                loadFeed(offset = previousTotal.toInt(), limit = MainPageFeedFragment.DEFAULT_LIMIT_UPLOAD, lastId = feedId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pull-to-refresh reloads from offset 0 as many items as are currently loaded, clearing old
     * data so the list keeps its length. For example, with 60 items loaded the limit is 60; an
     * empty list uses the default limit.
     */
    private fun getOnRefreshListener(): SwipeRefreshLayout.OnRefreshListener {
        return SwipeRefreshLayout.OnRefreshListener {
            val reloadLimit = if (incidentsAdapter!!.count == 0) MainPageFeedFragment.DEFAULT_LIMIT_UPLOAD else incidentsAdapter!!.count
            loadFeed(offset = 0, limit = reloadLimit, needToClearOldData = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Hidden fragments still resume, so the event is logged only when this one is visible.
        if (isVisible) AnaliticsEventHelper().feedbackListOpened()
    }

    private fun addNewFeedIncident() {
        val bundle = Bundle()
        // The reveal settings are built from the activity container and the fab, so the creation
        // screen can animate out of the button.
        val reveal = AnimationUtil.constructRevealSettings(activity!!.findViewById(R.id.fr_container), requireView().findViewById<FloatingActionButton>(R.id.fab))
        bundle.putParcelable("arg_reveal_setting", reveal)

        val reportFragmentIncident = FeedbackCreationFragment.newInstance(bundle)
        activity?.addFragment(reportFragmentIncident, FeedbackCreationFragment::class.java.canonicalName, true)
    }

    /**
     * Dialogs are closed when the fragment stops; closing the confirm dialog also runs its dismiss
     * listener, which sets the field to null.
     */
    override fun onStop() {
        super.onStop()
        if (shareDialog != null) {
            shareDialog!!.dismiss()
        }
        if (emailConfirmDialog != null) {
            emailConfirmDialog!!.dismiss()
        }
    }

    /**
     * The isAdded guard is needed because the callers include observers tied to the activity,
     * which may fire while this fragment is not added.
     */
    fun hideLoading() {
        if (isAdded) {
            requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * With no items, the centered progress container is shown. Otherwise, the swipe-refresh
     * spinner is used, unless the adapter's own paging loader is already active.
     */
    fun showLoading() {
        if (isAdded) {
            requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.GONE
            if (incidentsAdapter!!.count == 0) {
                requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility = View.VISIBLE
            } else {
                if (!incidentsAdapter!!.isInLoadActiveState) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                }
            }
        }
    }

    /**
     * The empty view appears only when there are no items and no indicator is active: no paging
     * loader, no refresh spinner and no progress container. For that reason, callers run
     * hideLoading before this method.
     */
    fun setupEmptyView() {
        if (isAdded) {
            if (incidentsAdapter!!.count <= 0 && !(incidentsAdapter!!.isInLoadActiveState || requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing || requireView().findViewById<RelativeLayout>(R.id.progressContainer).visibility == View.VISIBLE)) {
                requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.emptyContainer).visibility = View.GONE
            }
        }
    }

    /**
     * The tapped item becomes the view model's active feedback before the details fragment opens
     * with an empty bundle.
     */
    override fun onItemClick(feedback: Feedback) {
        modelProvider.setActiveFeedback(feedback)
        openIncidentDetails(Bundle.EMPTY)
    }

    override fun onCommentClick(feedback: Feedback) {
        modelProvider.setActiveFeedback(feedback)
        val bundle = Bundle()
        // Marks the details request as opened from the comment button.
        bundle.putBoolean(Comment.COMMENT_TAG, true)
        openIncidentDetails(bundle)
    }

    private fun openIncidentDetails(bundle: Bundle) {
        val incidentDetails = FeedbackDetailsFragment.newInstance(bundle)
        activity?.addFragment(incidentDetails, FeedbackDetailsFragment::class.java.canonicalName, true)
    }

    /**
     * Join status is applied only when the result says joined. The comment count is applied only
     * when it is positive. A positive shared id in the result opens that item the same way a
     * launch argument would.
     */
    override fun receiveResult(bundle: Bundle) {
        val joined = bundle.getBoolean(Feedback.IS_JOINED)
        if (joined) {
            val feedbackId = bundle.getInt(Feedback.FEEDBACK_ID, -1)
            incidentsAdapter!!.setJoinStatus(feedbackId, joined)
        }
        val commentCount = bundle.getInt(Comment.COMMENT_COUNT, -1)
        if (commentCount > 0) {
            updateCommentCount(bundle.getInt(Feedback.FEEDBACK_ID, 0), commentCount)
        }
        sharedFeedID = bundle.getInt("pro.theboard.hyvinka_feedback_shared_id", -1)
        if (sharedFeedID > 0) {
            openSharedFeedback()
        }
    }

    /**
     * Updates the item in place and rebinds only that row; an id not found in the adapter
     * (negative position) is ignored.
     */
    private fun updateCommentCount(feedbackId: Int, commentCount: Int) {
        val position = incidentsAdapter!!.findItemById(feedbackId)
        if (position >= 0) {
            val feedback = incidentsAdapter!!.getItem(position)
            feedback.commentsCount = commentCount
            incidentsAdapter!!.notifyItemChanged(position)
        }
    }

    /**
     * Offline, a toast is shown and the row is rebound from its data. An item that is already
     * joined is sent directly with its current status, without asking for an email. Otherwise, the
     * item is stored and the email dialog is shown.
     */
    override fun joinToConversation(feedback: Feedback) {
        if (!hasAvailableNetwork) {
            ToastBuilder().setCustomView(activity, R.layout.item_toast).setMessage(getSydaLioString(R.string.toast_no_internet_connection)).setDuration(Toast.LENGTH_SHORT).setImage(R.drawable.ic_error).build().show()
            val position = incidentsAdapter!!.getItemPosition(feedback)
            if (position >= 0) {
                incidentsAdapter!!.notifyItemChanged(position)
            }
        } else {
            if (feedback.isJoined) {
                joinUserToFeedback(feedback.id, feedback.isJoined)
            } else {
                joinFeedback = feedback
                showConfirmDialog()
            }
        }
    }

    /**
     * Created lazily and not cancelable, so only dismiss closes it. Its dismiss listener clears
     * the field and rebinds all rows.
     */
    private fun showConfirmDialog() {
        if (emailConfirmDialog == null) {
            emailConfirmDialog = FieldConfirmDialog(activity!!)
            emailConfirmDialog!!.setCancelable(false)
            emailConfirmDialog!!.setConfirmationCallback(this)
            emailConfirmDialog!!.setOnDismissListener(DialogInterface.OnDismissListener {
                emailConfirmDialog = null
                incidentsAdapter?.notifyDataSetChanged()
            })
        }
        if (emailConfirmDialog != null) {
            emailConfirmDialog!!.show()
        }
    }

    private fun configureJoinObserver() {
        // Ignores negative ids, such as the placeholder registration with -1 made in onAttach.
        joinObserver = Observer { data ->
            if (incidentsAdapter != null && data!!.feedbackId >= 0) {
                incidentsAdapter?.setJoinStatus(data.feedbackId, data.join)
            }
        }
    }

    /**
     * The dialog is kept in a field so onStop can dismiss it.
     */
    override fun shareFeedback(feedback: Feedback) {
        val description = generateDescription(feedback)
        shareDialog = ShareUtil.shareWithCustomDialog(activity!!, description, Sydalio.getStringNoDefaultValue(resources, R.string.app_name), null)

        if (shareDialog != null) {
            shareDialog!!.show()
        }
    }

    /**
     * The result is the title, a newline, the host string, "/" and the id. For example, title
     * "Broken lamp" with id 42 gives "Broken lamp\n<host>/42".
     */
    private fun generateDescription(feedback: Feedback): String {
        var descriptionBuilder = StringBuilder(feedback.title)

        val applicationContext = BoardApp.context.applicationContext
        val hostName = Sydalio.getStringNoDefaultValue(applicationContext.resources, R.string.feedbacks_host)

        descriptionBuilder = descriptionBuilder.append("\n")
                .append(hostName)
                .append("/")
                .append(feedback.id)

        return descriptionBuilder.toString()
    }

    /**
     * A valid address is stored on the current account and the join request is sent for
     * joinFeedback, which joinToConversation set before the dialog opened. An invalid address
     * shows an error and leaves the dialog open.
     */
    override fun onReplyConfirmation(mailInput: String?) {
        if (EmailUtil.isValidEmail(mailInput)) {
            val account = Account.getCurrentAcount()
            account.feedbackEmail = mailInput
            joinUserToFeedback(joinFeedback!!.id, joinFeedback!!.isJoined)
            emailConfirmDialog!!.dismiss()
        } else {
            emailConfirmDialog!!.showInputError(getSydaLioString(R.string.login_error_400))
        }
    }

    /**
     * The scroll state is saved only while the list is visible; otherwise an empty bundle is
     * returned.
     */
    override fun saveInstanceData(): Bundle? {
        val bundle = Bundle()
        if (isVisible) {
            bundle.putParcelable(SELECTED_POSITION, layoutManager?.onSaveInstanceState())
        }
        return bundle
    }

    /**
     * Only stores the state; initializeIncidents applies it when the next view is built.
     */
    override fun restoreInstanceDate(bundle: Bundle?) {
        if (bundle != null) {
            if (bundle.containsKey(SELECTED_POSITION)) {
                restoredState = bundle.getParcelable(SELECTED_POSITION)
            }
        }
    }

    /**
     * The first call builds the observer and subscribes with this request; later calls only issue
     * a new request, and its result reaches the already registered observer.
     */
    private fun loadFeed(offset: Int = 0,
                         limit: Int = MainPageFeedFragment.DEFAULT_LIMIT_UPLOAD,
                         lastId: Int = -1,
                         needToClearOldData: Boolean = false) {
        if (feedObserver == null) {
            configureFeedObserver()
            modelProvider.getFeed(offset, limit, lastId, needToClearOldData).observe(activity!!, feedObserver!!)
        } else {
            modelProvider.getFeed(offset, limit, lastId, needToClearOldData)
        }
    }

    private fun configureFeedObserver() {
        // Updates that arrive while the fragment is not added are dropped, and states other than
        // the three listed are ignored.
        feedObserver = Observer { data ->
            if (isAdded) {
                when (data!!.state) {
                    FeedbackModelView.RequestStatus.LOADING -> this@FeedListFragment.doOnFeedLoading(data)
                    FeedbackModelView.RequestStatus.ERROR -> this@FeedListFragment.doOnFeedError()
                    FeedbackModelView.RequestStatus.SUCCESS -> this@FeedListFragment.doOnFeedSuccess(data)
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * A result is applied only if its content is non-null and is non-empty, or clearing was
     * requested, or the device is offline, so an empty refresh still empties the list.
     */
    private fun doOnFeedSuccess(result: FeedbackModelView.FeedbackWrapper) {
        val feed = result.liveFeed

        if (feed!!.content != null && (feed.content!!.size > 0 || result.needToClearOldData || !hasAvailableNetwork)) {
            if (result.needToClearOldData) {
                incidentsAdapter?.clearCollection()
            }
            // During a pull-to-refresh the collection is replaced, not appended.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                incidentsAdapter?.updateCollection(feed.content)
                hideLoading()
                setupEmptyView()
            } else {
                // An offset-0 result replaces the collection when the adapter is empty or already
                // holds all those items, for example a network reload matching the cached feed.
                // Later pages, such as offset 20, are appended.
                if ((result.offset == 0 && incidentsAdapter!!.containsAll(feed.content))
                        || (result.offset == 0 && incidentsAdapter!!.count == 0)) {
                    incidentsAdapter?.updateCollection(feed.content)
                    hideLoading()
                    setupEmptyView()
                } else {
                    incidentsAdapter?.addCollection(feed.content)
                    if (feed.totalCount >= 0) {
                        hideLoading()
                        setupEmptyView()
                    }
                }
            }
            // Only positive totals are stored; preloadNewItems pages only while this total exceeds
            // the loaded count.
            if (feed.totalCount > 0) {
                incidentsAdapter?.totalCount = feed.totalCount
            }
        }
        // The paging loader is hidden on every success, including results that were not applied.
        incidentsAdapter?.hideLoading()
    }

    private fun doOnFeedError() {
        incidentsAdapter?.hideLoading()
        hideLoading()
        setupEmptyView()
    }

    /**
     * Offline, no indicator is shown. Pages past offset 0 show the adapter's loader, and
     * showLoading then picks the progress container or the refresh spinner.
     */
    private fun doOnFeedLoading(result: FeedbackModelView.FeedbackWrapper) {
        if (hasAvailableNetwork) {
            if (result.offset > 0) {
                incidentsAdapter?.showLoading()
            }
            this.showLoading()
        }
    }

    /**
     * Acts only when offline or when the list is empty. In that case categories are requested
     * again if the list is empty, and the feed reloads the way a pull-to-refresh does.
     */
    private fun tryAgain() {
        if (!hasAvailableNetwork || incidentsAdapter!!.count == 0) {
            if (incidentsAdapter != null && incidentsAdapter!!.count == 0) {
                getCategories()
            }
            val reloadLimit = if (incidentsAdapter!!.count == 0) MainPageFeedFragment.DEFAULT_LIMIT_UPLOAD else incidentsAdapter!!.count
            loadFeed(offset = 0, limit = reloadLimit, needToClearOldData = true)
        }
    }

    /**
     * Follows the same register-once pattern as loadFeed; the defaults -1 and false are used only
     * by the registration call in onAttach.
     */
    private fun joinUserToFeedback(feedbackId: Int = -1,
                                   joinStatus: Boolean = false) {
        if (joinObserver == null) {
            configureJoinObserver()
            modelProvider.joinToConversation(feedbackId, joinStatus).observe(activity!!, joinObserver!!)
        } else {
            modelProvider.joinToConversation(feedbackId, joinStatus)
        }
    }

    /**
     * Shows a progress indicator before subscribing, so something is on screen while the cache is
     * read.
     */
    private fun getLocalFeed() {
        showLoading()
        if (localFeedObserver == null) {
            configureLocalFeedObserver()
            modelProvider.localFeed.observe(activity!!, localFeedObserver!!)
        } else {
            modelProvider.localFeed
        }
    }

    private fun configureLocalFeedObserver() {
        localFeedObserver = Observer { feedResult ->
            if (feedResult?.liveFeed != null && feedResult.liveFeed!!.totalCount != -1) {
                incidentsAdapter?.totalCount = feedResult.liveFeed!!.totalCount
            }

            val list = if (feedResult != null) {
                feedResult.liveFeed?.content
            } else null

            // Cached items are appended first, then a clearing network reload is started; if the
            // cache gave any items, the indicators are hidden so the list shows while the request
            // runs.
            incidentsAdapter!!.addCollection(list)

            loadFeed(needToClearOldData = true)
            if (incidentsAdapter!!.count != 0) {
                hideLoading()
                incidentsAdapter!!.hideLoading()
            }

            // Handles only the first delivery: all activity-owned observers of the local feed are
            // removed, so later cache updates do not start another reload.
            modelProvider.localFeed.removeObservers(activity!!)
        }
    }

    /**
     * Also called by tryAgain when the list is empty.
     */
    fun getCategories() {
        if (categoryObserver == null) {
            configureCategoryObserver()
            modelProvider.categories.observe(activity!!, categoryObserver!!)
        } else {
            modelProvider.categories
        }
    }

    private fun configureCategoryObserver() {
        // Delivered categories are handed to the adapter, even when the list is empty.
        categoryObserver = Observer { categories ->
            incidentsAdapter?.setCategories(categories)
        }
    }

    private fun setupNetworkState() {
        if (networkObserver == null) {
            configureNetworkObserver()
            modelProvider.networkState.observe(activity!!, networkObserver!!)
        } else {
            modelProvider.networkState
        }
    }

    private fun configureNetworkObserver() {
        // On each change, the flag is updated, the paging loader is hidden and all rows are
        // rebound. Offline, the screen indicators are also cleared, and the options menu is
        // rebuilt only while the list is visible.
        networkObserver = Observer { state ->
            hasAvailableNetwork = state!!.isNetworkAvailable
            incidentsAdapter?.hideLoading()
            incidentsAdapter?.notifyDataSetChanged()

            if (!hasAvailableNetwork) {
                hideLoading()
            }
            if (isVisible) {
                activity!!.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Unlike the other subscriptions, this one uses the fragment as lifecycle owner, so it ends
     * when the fragment is destroyed.
     */
    private fun openSharedFeedback() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
        configureSingleFeedbackObserver()
        modelProvider.getSingleFeedback(sharedFeedID).observe(this, singleFeedbackObserver!!)
    }

    /**
     * The observer is built once. When the item arrives, it is inserted into the list, the pending
     * id is cleared, the item is made active, its details are opened and the spinners stop; a null
     * value is ignored.
     */
    private fun configureSingleFeedbackObserver() {
        if (singleFeedbackObserver == null) {
            singleFeedbackObserver = Observer { feedback ->
                feedback?.apply {
                    incidentsAdapter?.addFeedback(this)
                    sharedFeedID = -1
                    modelProvider.setActiveFeedback(this)
                    openIncidentDetails(Bundle.EMPTY)

                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    incidentsAdapter?.hideLoading()
                }
            }
        }
    }

    companion object {
        /**
         * Tag used to identify this fragment.
         */
        const val TAG = "feed_list_fragment"
    }
}
