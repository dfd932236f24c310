/*
 * Shows one feedback incident in full and lets the user comment on it and join it. The header
 * shows the description, image pager, category label, join button and counter, and it sits above
 * the list of comments. The feedback, its comments, categories, network state and the send and
 * join requests all come from a FeedbackModelView shared across the activity, so the active
 * feedback must be set there before this fragment attaches. Each observer is attached the first
 * time it is needed within a view and removed in onDestroyView. New comments go into the list
 * before they are sent, and the delivery result then confirms or withdraws them. Join and
 * comment-count changes go back to "feed_list_fragment" as result bundles.
 */
package pro.theboard.common.fragments.feedback.incidents.details

import android.animation.Animator
import android.app.Dialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.custom_views.dialogs.FieldConfirmDialog
import pro.theboard.common.fragments.BaseBoardFragment
import pro.theboard.common.fragments.adapter.FeedbackDetailCommentsAdapter
import pro.theboard.common.fragments.adapter.IncidentImagesPager
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView.JoinFeedback
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView.NetworkState
import pro.theboard.common.preview.startPreviewActivity
import pro.theboard.network.data.models.feedback.Comment
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.storage.Account
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.EmailUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.inflate
import pro.theboard.utils.extensions.inflateFeedbackHeaderDescription
import pro.theboard.utils.extensions.setDisplayHomeAsUp
import pro.theboard.utils.extensions.showBottomBar

class FeedbackDetailsFragment : BaseBoardFragment() {
    /**
     * Join state last shown on screen, seeded from the feedback in onAttach. The join observer
     * acts only when a reported state differs from it, so a repeated emission cannot change the
     * counter twice.
     */
    var curentState = false
    /**
     * Copy of the active feedback taken in onAttach. While it is null, the header is built from
     * null and the join, location, comment and image handlers do nothing.
     */
    private var feedback: Feedback? = null
    /**
     * The three observers are kept so that each is attached at most once per view and can be
     * removed in onDestroyView.
     */
    private var commentDeliveryObserver: Observer<Comment>? = null
    private var feedbackCommentsObserver: Observer<List<Comment>>? = null
    private var joinObserver: Observer<JoinFeedback>? = null
    private lateinit var commentLayoutManager: LinearLayoutManager
    /**
     * While true, showCommentFAB and hideCommentFAB leave the button as it is.
     */
    private var isCommentPanelVisible: Boolean = false
    /**
     * At most one confirmation dialog exists at a time. Its dismiss listener clears this field,
     * and onStop dismisses it.
     */
    private var emailConfirmDialog: FieldConfirmDialog? = null
    private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null
    /**
     * App bar elevation captured before this fragment raises it, so that onDestroyView can restore
     * the activity's own value.
     */
    private var savedAppBarElevation: Float = 0.toFloat()
    private lateinit var feedbackDetailCommentsAdapter: FeedbackDetailCommentsAdapter
    private var viewTreeObserver: ViewTreeObserver? = null
    private var viewTreeObjectDrawListener: ViewTreeObserver.OnDrawListener? = null
    /**
     * Read from the arguments in onAttach. It is consumed by the first non-empty comments
     * emission, which scrolls to the comments once.
     */
    private var shouldRedirectToComment: Boolean = false
    private lateinit var joinCounter: TextView
    /**
     * Local counter that starts at the feedback's joinCount and moves by one on each confirmed
     * join change.
     */
    private var joinedUserCount = 0
    /**
     * Scoped to the activity so that the list screen and this screen share one model. It is lazy
     * and goes through activity!!, so it must not be touched before attach.
     */
    private val modelProvider: FeedbackModelView by lazy {
        ViewModelProviders.of(activity!!).get(FeedbackModelView::class.java)
    }

    private var isFeedbackCommentsPermitted: Boolean = false
    private var hasAvailableNetwork = true

    /**
     * Read once, at construction. It decides whether the comments header is added and whether
     * scrolling can show the add-comment button.
     */
    init {
        isFeedbackCommentsPermitted = Account.getAccountSettings().isFeedbackCommentsPermitted
    }

    /**
     * Reads arguments!!, so the fragment has to be created with newInstance and a non-null bundle,
     * or attaching throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        modelProvider.getActiveFeedback().value?.let {
            feedback = it
        }

        if (feedback != null) {
            joinedUserCount = feedback!!.joinCount
            curentState = feedback!!.isJoined
            setTitle(feedback!!.title)
        } else {
            setTitle("")
        }
        // When the bundle flags COMMENT_TAG, the comment list is scrolled into view once comments
        // arrive.
        shouldRedirectToComment = arguments!!.getBoolean(Comment.COMMENT_TAG, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stores the current elevation before overriding it with the corner_radius dimension, so
        // the two statements must stay in this order.
        val appbar = activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)
        savedAppBarElevation = appbar?.elevation ?: 0f

        activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)?.elevation = resources.getDimension(R.dimen.corner_radius)

        activity?.let { it.setDisplayHomeAsUp(true) }
        this.view!!.findViewById<FloatingActionButton>(R.id.addCommentFab)?.setOnClickListener { showCommentDialog() }
        configureSoftKeyboardListener()

        // The adapter has to exist before the network and comment observers are attached, because
        // LiveData may deliver a value at once when observed by a started activity, and both
        // observers use the lateinit adapter.
        initializeRecycleView()

        setupNetworkState()
        getComments()
    }

    /**
     * Dismissing the dialog here keeps it from outliving the visible fragment.
     */
    override fun onStop() {
        emailConfirmDialog?.dismiss()
        super.onStop()
    }

    private fun getComments() {
        // The observer is registered once per view (onDestroyView clears it); later calls only
        // read the LiveData and add no second observer.
        if (feedbackCommentsObserver == null) {
            configureFeedbackCommentObserver()
            modelProvider.comments.observe(activity!!, feedbackCommentsObserver!!)
        } else {
            modelProvider.comments
        }
    }

    private fun configureFeedbackCommentObserver() {
        // A null or empty list is ignored, so the adapter keeps what it already shows.
        feedbackCommentsObserver = Observer {
            if (it?.isNotEmpty() == true) {
                feedbackDetailCommentsAdapter.updateCollections(it)
                if (shouldRedirectToComment) {
                    // Scrolls to position 1, the item after position 0, and offsets it by
                    // feedback_height pixels from the top. The flag is then cleared so that later
                    // updates do not scroll again.
                    val height = resources.getDimension(R.dimen.feedback_height).toInt()
                    commentLayoutManager.scrollToPositionWithOffset(1, height)
                    showCommentFAB()
                    shouldRedirectToComment = false
                }
            }
        }
    }

    /**
     * While this fragment is added and shown, every menu item except share_item is hidden. They
     * become visible again only when it is hidden or detached.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        setMenuVisibility(!this.isAdded || this.isHidden, menu)
    }

    /**
     * Puts back the activity's elevation, up navigation, bottom bar and title. The observers are
     * removed because they are bound to the activity lifecycle and would otherwise outlive this
     * view, which their view!! calls need.
     */
    override fun onDestroyView() {
        activity?.findViewById<AppBarLayout>(pro.theboard.hyvinka.R.id.appBarLayout)?.elevation = savedAppBarElevation
        activity?.let { it.setDisplayHomeAsUp(false) }
        activity?.let { it.showBottomBar() }
        activity?.title = getStoredBarTitle()
        softKeyboardStateHelper = null

        activity?.let { it.hideKeyBoard() }

        if (feedbackCommentsObserver != null) {
            modelProvider.comments.removeObserver(feedbackCommentsObserver!!)
            feedbackCommentsObserver = null
        }
        if (commentDeliveryObserver != null) {
            modelProvider.addComment().removeObserver(commentDeliveryObserver!!)
            commentDeliveryObserver = null
        }
        if (joinObserver != null) {
            modelProvider.joinToConversation().removeObserver(joinObserver!!)
            joinObserver = null
        }
        super.onDestroyView()
    }

    /**
     * share_item is skipped, so its visibility never changes here.
     */
    private fun setMenuVisibility(visibility: Boolean, menu: Menu) {
        if (menu.size() > 0) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.share_item) {
                    item.isVisible = visibility
                }
            }
        }
    }

    private fun configureSoftKeyboardListener() {
        val parentView = activity!!.window.decorView.findViewById<View>(android.R.id.content)
    }

    /**
     * Builds the comment list with the description header as its fixed top part. The header is
     * built here, which also sets joinCounter, before any join result can arrive.
     */
    private fun initializeRecycleView() {
        commentLayoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView).layoutManager = commentLayoutManager
        view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView).addItemDecoration(DividerCommentsDecoration())
        feedbackDetailCommentsAdapter = FeedbackDetailCommentsAdapter(activity)
        val descriptionHeader = setupHeader()
        feedbackDetailCommentsAdapter.setDescriptionHeader(descriptionHeader)
        // The comments header is added only when account settings allow comments.
        if (isFeedbackCommentsPermitted) {
            feedbackDetailCommentsAdapter.showCommentsHeader()
        }
        view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView).adapter = feedbackDetailCommentsAdapter
        view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView).addOnScrollListener(getRecycleOnScrollListener())
        view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView).setOnTouchListener(getRecycleOnTouchListener())

        // On every draw of the header, the image pager adapter is refreshed. The cast is to a
        // nullable type, so a pager without an adapter is skipped.
        viewTreeObjectDrawListener = ViewTreeObserver.OnDrawListener {
            (descriptionHeader.findViewById<ViewPager>(pro.theboard.hyvinka.R.id.photoList).adapter as IncidentImagesPager?)?.notifyDataSetChanged()
        }
        // The observer is kept so that onResume can take the listener off the same instance.
        viewTreeObserver = descriptionHeader.viewTreeObserver
        viewTreeObserver?.addOnDrawListener(viewTreeObjectDrawListener)
    }

    override fun onResume() {
        super.onResume()
        // The isAlive check matters because calling a ViewTreeObserver that is no longer alive
        // throws IllegalStateException.
        if (viewTreeObjectDrawListener != null && viewTreeObserver != null && viewTreeObserver!!.isAlive) {
            viewTreeObserver?.removeOnDrawListener(viewTreeObjectDrawListener)
        }
    }

    private fun getRecycleOnScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The button shows once anything past position 0 is visible and comments are
                // allowed. When only the item at position 0 is on screen, the last visible
                // position is 0 and the button hides.
                val lastVisibleItemPosition = commentLayoutManager.findLastVisibleItemPosition()
                if (isFeedbackCommentsPermitted && lastVisibleItemPosition > 0) {
                    showCommentFAB()
                } else {
                    hideCommentFAB()
                }
            }
        }
    }

    private fun getRecycleOnTouchListener(): View.OnTouchListener {
        // Returns false, so each touch still reaches the RecyclerView's own scrolling.
        return View.OnTouchListener { _, _ -> false }
    }

    private fun showCommentDialog() {
        // Builds the new-comment dialog only while the fragment is visible. A saved commenter name
        // is pre-filled and focus moves to the comment field.
        if (isVisible) {
            var dialogComment: Dialog? = null
            var view: View? = null
            view = this.view!!.findViewById<FrameLayout>(R.id.descriptionLayout)?.let { it.inflate(R.layout.dialog_new_comment) }
            val feedbackName = Account.getCurrentAcount().feedbackName
            if (!feedbackName.isNullOrEmpty()) {
                view?.findViewById<EditText>(R.id.name)?.let { Sydalio.setText(it, feedbackName) }
                view?.findViewById<EditText>(R.id.comment)?.requestFocus()
            }
            // Checks the name first and stops on the first error. A valid name is saved to the
            // account before the comment is checked, so it is kept even when the comment is then
            // rejected. The checks count raw characters, and trimming happens only when the
            // Comment is built.
            view?.findViewById<View>(R.id.okButtonFab)?.setOnClickListener {
                val commentView = view.findViewById<EditText>(R.id.comment)
                val nameView = view.findViewById<EditText>(R.id.name)
                val nameInputLayout = view.findViewById<TextInputLayout>(R.id.nameInputLayout)
                if (nameView?.length() ?: 0 == 0) {
                    nameInputLayout?.error = getSydaLioString(R.string.feed_no_name_alert)
                    nameView?.requestFocus()
                    return@setOnClickListener
                } else {
                    Account.getCurrentAcount().feedbackName = nameView?.text.toString()
                }
                commentView?.requestFocus()
                val CommentInputLayout = view.findViewById<TextInputLayout>(R.id.commentInputLayout)
                if (commentView?.length() ?: 0 == 0) {
                    CommentInputLayout?.error = getSydaLioString(R.string.feed_no_comment_alert)
                    commentView?.requestFocus()
                    return@setOnClickListener
                }
                if ((nameView?.length() ?: 0 > 0 && (commentView?.length() ?: 0 > 0))) {
                    // Needs a non-null feedback. The comment starts undelivered, and its timestamp
                    // is in whole seconds: 5,123 ms becomes 5.
                    val comment = Comment(feedback!!.id, commentView?.text?.toString()?.trim())
                    comment.isDelivered = false
                    comment.nickName = nameView?.text?.toString()?.trim()
                    comment.createAt = System.currentTimeMillis() / 1000L
                    addComment(comment)
                    // dialogComment is assigned below, before the dialog is shown, so by the time
                    // of a click it refers to the created dialog.
                    dialogComment?.dismiss()
                }
            }
            dialogComment = AlertDialog.Builder(activity!!).setView(view).create()
            dialogComment?.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface) {
                }
            })
            dialogComment?.setOnCancelListener(object : DialogInterface.OnCancelListener {
                // Cancelling by back press or an outside tap still closes the keyboard that the
                // focused field opened.
                override fun onCancel(di: DialogInterface) {
                    activity?.let { it.hideKeyBoard() }
                }
            })

            dialogComment?.show()
        }
    }

    private fun showCommentFAB() {
        if (!isCommentPanelVisible)
            view!!.findViewById<FloatingActionButton>(R.id.addCommentFab)?.show()
    }

    private fun hideCommentFAB() {
        if (!isCommentPanelVisible)
            view!!.findViewById<FloatingActionButton>(R.id.addCommentFab)?.hide()
    }

    /**
     * Inflates the header against the RecyclerView as parent and wires its join, location, image
     * and category parts. The category label is filled only if the model already holds the
     * category list.
     */
    private fun setupHeader(): View {
        val layoutInflater = LayoutInflater.from(activity)
        val descriptionView = layoutInflater.inflateFeedbackHeaderDescription(feedback, view!!.findViewById(R.id.commentsRecyclerView))

        joinCounter = descriptionView.findViewById(R.id.joinCounter)
        setupJoinButton(descriptionView)
        setupLocationClick(descriptionView)
        setupJoinClick(descriptionView)

        setupImageClick(descriptionView)
        if (modelProvider.categories.value != null) {
            setupCategory(descriptionView)
        }
        return descriptionView
    }

    private fun setupJoinButton(parentView: View) {
        val joinTextView = parentView.findViewById<Button>(R.id.join)
        // A missing feedback counts as not joined.
        setJoinStatusRes(joinTextView, feedback?.isJoined ?: false)
    }

    /**
     * When online, the comment is shown in the list at once, before it is sent. The delivery
     * observer later confirms it or removes it. When offline, nothing is added and only a toast
     * appears.
     */
    private fun addComment(newComment: Comment) {
        if (hasAvailableNetwork) {
            if (feedback != null) {
                feedbackDetailCommentsAdapter.addComment(newComment)
                // The first comment of each view registers the delivery observer; later comments
                // reuse it and only start a new send.
                if (commentDeliveryObserver == null) {
                    configureNewCommentObserver()
                    modelProvider.addComment(newComment).observe(activity as LifecycleOwner, commentDeliveryObserver!!)
                } else {
                    modelProvider.addComment(newComment)
                }
            }
        } else {
            ToastBuilder()
                .setCustomView(activity, R.layout.item_toast)
                .setMessage(getSydaLioString(R.string.toast_no_internet_connection))
                .setDuration(Toast.LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
        }
    }

    private fun setupImageClick(parentView: View?) {
        // Image clicks are wired only when the feedback has a non-empty image list. The pager
        // adapter is then cast as non-null, so it must be an IncidentImagesPager.
        parentView?.let { view ->
            feedback?.let { feedback ->
                feedback.imageLinks?.let {
                    if (it.isNotEmpty()) {
                        (view.findViewById<ViewPager>(pro.theboard.hyvinka.R.id.photoList).adapter as IncidentImagesPager).setItemClickListener(object : IncidentImagesPager.OnItemClickListener {
                            override fun onItemClick(imageView: View, position: Int, feedback: Feedback) {
                                activity?.let {
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(it, imageView, "trans_image_name")
                                    val bundle = Bundle()
                                    // The preview receives only the link at the clicked position,
                                    // under the key "single_image_preview".
                                    bundle.putString("single_image_preview", feedback.imageLinks[position])
                                    activity?.let {
                                        it.startPreviewActivity(null, bundle)
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Clicks are ignored while offline. A joined user leaves straight away, while joining asks for
     * an email first. With no feedback, the dialog still opens, but changeJoinStatus then does
     * nothing.
     */
    private fun setupJoinClick(parentView: View) {
        val  joinView  = parentView.findViewById<Button>(R.id.join)
        joinView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (hasAvailableNetwork) {
                    feedback?.let {
                        if (feedback!!.isJoined)
                            changeJoinStatus()
                        else {
                            showConfirmDialog()
                        }
                    } ?: showConfirmDialog()
                }
            }
        })
    }

    private fun showConfirmDialog() {
        // Reuses the dialog while it exists, and it cannot be cancelled. A valid email is stored
        // on the account, the join request starts and the dialog closes. An invalid one shows the
        // login_error_400 message and keeps the dialog open.
        if (emailConfirmDialog == null) {
            emailConfirmDialog = FieldConfirmDialog(activity!!)
            emailConfirmDialog?.setCancelable(false)
            emailConfirmDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface) {
                    emailConfirmDialog = null
                }
            })
            emailConfirmDialog?.setConfirmationCallback(object : FieldConfirmDialog.OnReplyConfirmation {
                override fun onReplyConfirmation(text: String) {
                    if (EmailUtil.isValidEmail(text)) {
                        Account.getCurrentAcount().feedbackEmail = text
                        changeJoinStatus()
                        emailConfirmDialog!!.dismiss()
                    } else {
                        emailConfirmDialog!!.showInputError(getSydaLioString(R.string.login_error_400))
                    }
                }
            })
        }

        emailConfirmDialog!!.show()
    }

    /**
     * Passes the feedback id and its current joined flag to the model. The reply comes through
     * joinObserver.
     */
    private fun changeJoinStatus() {
        if (feedback != null) {
            val joinView = view!!.findViewById<Button>(R.id.join)
            val feedbackId = feedback!!.id
            val joined = feedback!!.isJoined
            // As with comments, the observer is attached on the first join request of each view;
            // later requests reuse it.
            if (joinObserver == null) {
                configureJoinObserver()
                modelProvider.joinToConversation(feedbackId, joined).observe(activity as LifecycleOwner, joinObserver!!)
            } else {
                modelProvider.joinToConversation(feedbackId, joined)
            }
        }
    }

    /**
     * Applies a join result only when it differs from curentState: it updates the feedback, the
     * icon and the counter, then reports the change to the list. The counter cannot go below zero:
     * 3 becomes 4 on joining, and 0 stays 0 on leaving.
     */
    private fun configureJoinObserver() {
        joinObserver = object : Observer<JoinFeedback> {
            override fun onChanged(feedbackView: JoinFeedback?) {
                val joinTextView = view!!.findViewById<Button>(R.id.join)
                feedbackView?.let {
                    if (curentState != it.join) {
                        curentState = it.join
                        feedback?.isJoined = curentState

                        setJoinStatusRes(joinTextView, curentState)
                        when {
                            (curentState) -> joinedUserCount += 1
                            (!curentState && joinedUserCount > 0) -> joinedUserCount -= 1
                        }
                        Sydalio.setText(joinCounter, joinedUserCount.toString())
                        notifyNewJoinStatus(curentState, it.feedbackId)
                    }
                }
            }
        }
    }

    /**
     * The list screen receives the new joined flag and the feedback id together, under IS_JOINED
     * and FEEDBACK_ID.
     */
    private fun notifyNewJoinStatus(curentState: Boolean, feedbackId: Int) {
        val bundle = Bundle()
        bundle.putBoolean(Feedback.IS_JOINED, curentState)
        bundle.putInt(Feedback.FEEDBACK_ID, feedbackId)
        activity?.let { it.deliverResult("feed_list_fragment", bundle) }
    }

    /**
     * Only the start drawable is set: the remove-person icon when joined and the add-person icon
     * otherwise.
     */
    private fun setJoinStatusRes(joinView: Button, joinStatus: Boolean) {
        joinView?.setCompoundDrawablesWithIntrinsicBounds(if (joinStatus) R.drawable.ic_person_remove else R.drawable.ic_person_add, 0, 0, 0)
    }

    private fun setupLocationClick(parentView: View) {
        parentView.findViewById<View>(R.id.location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no feedback loaded, the tap does nothing.
                if (feedback != null) {
                    LocationUtil.openLocationOnGoogleMap(activity, feedback!!.location)
                }
            }
        })
    }

    /**
     * Walks the global categories in their order and adds a label for the first one whose id
     * appears in the feedback's list, then stops. With global ids [1, 2, 3] and feedback ids [3,
     * 2], the label is category 2. Because indexOf matched, the id comparison holds whenever index
     * is at least 0.
     */
    private fun setupCategory(parentView: View) {
        modelProvider.categories.value?.let { allCategories ->
            feedback?.let { feedback ->
                feedback.categories?.let {
                    if (it.isNotEmpty()) {
                        val parent: ViewGroup = parentView.findViewById(R.id.categoryContainer)
                        for (i in 0 until allCategories.size) {
                            val id = allCategories[i].id
                            val index = it.indexOf(id)
                            if (index >= 0) {
                                val categoryView = LayoutInflater.from(parent.context).inflate(R.layout.item_category, null) as TextView
                                if (allCategories[i].id == it.get(index)) {
                                    Sydalio.setText(categoryView, allCategories[i].name)
                                    parent.addView(categoryView)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates are handled only while the fragment is visible, so hasAvailableNetwork keeps the
     * last value seen while visible. The emission must be non-null. Coming back online with an
     * empty list calls getComments, which attaches the comments observer only if none exists.
     */
    private fun setupNetworkState() {
        modelProvider.networkState.observe(activity as LifecycleOwner, object : Observer<NetworkState> {
            override fun onChanged(networkState: NetworkState?) {
                if (isVisible) {
                    hasAvailableNetwork = networkState!!.isNetworkAvailable
                    if (networkState.isNetworkAvailable) {
                        if (feedbackDetailCommentsAdapter.getCommentsCount() == 0) {
                            getComments()
                        }
                        hideNetworkStatusBar()
                    } else {
                        showNetworkStatusBar()
                    }
                }
            }
        })
    }

    private fun showNetworkStatusBar() {
        view!!.findViewById<TextView>(R.id.offlineMessage)
            .let { AnimationUtil.showNetworkStatusBar(it) }
    }

    /**
     * When the hide animation ends, and only if the fragment is still visible, the bar is set to
     * GONE, its chart_7 background is restored and its offline text is reset with an empty
     * argument, ready for the next show.
     */
    private fun hideNetworkStatusBar() {
        view!!.findViewById<TextView>(R.id.offlineMessage)
            .let {
                AnimationUtil.hideNetworkStatusBar(it, object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (isVisible) {
                            view!!.findViewById<TextView>(R.id.offlineMessage)
                                .visibility = View.GONE
                            view!!.findViewById<TextView>(R.id.offlineMessage)
                                .setBackgroundColor(ContextCompat.getColor(activity!!, R.color.chart_7))
                            Sydalio.setText(view!!.findViewById<TextView>(R.id.offlineMessage), Sydalio.getString(R.string.offline_user_tag, ""))
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
            }
    }

    /**
     * A null result means delivery failed: the last comment in the adapter is removed and an error
     * toast shows. A result with content replaces the pending comment and reports commentsCount +
     * 1 to the list, so 4 is sent as 5. A result with empty content is ignored.
     */
    private fun configureNewCommentObserver() {
        commentDeliveryObserver = Observer {
            if (it == null) {
                feedbackDetailCommentsAdapter.removeLastComment()
                ToastBuilder()
                    .setCustomView(activity, R.layout.item_toast)
                    .setMessage(getSydaLioString(R.string.feed_comment_error))
                    .setDuration(Toast.LENGTH_LONG)
                    .setImage(R.drawable.ic_error)
                    .build()
                    .show()
            } else if (!TextUtils.isEmpty(it.content)) {
                feedbackDetailCommentsAdapter.updateComment(it)
                feedback?.let {
                    val commentCount = it.commentsCount + 1
                    notifyNewCommentCount(commentCount, it.id)
                }
                ToastBuilder()
                    .setCustomView(activity, R.layout.item_toast)
                    .setMessage(getSydaLioString(R.string.feed_comment_delivered))
                    .setDuration(Toast.LENGTH_LONG)
                    .setImage(R.drawable.ic_done)
                    .build()
                    .show()
            }
        }
    }

    /**
     * Sent to the same "feed_list_fragment" target as join changes, keyed by COMMENT_COUNT and
     * FEEDBACK_ID.
     */
    private fun notifyNewCommentCount(countComment: Int, feedbackId: Int) {
        val bundle = Bundle()
        bundle.putInt(Comment.COMMENT_COUNT, countComment)
        bundle.putInt(Feedback.FEEDBACK_ID, feedbackId)
        activity?.let { it.deliverResult("feed_list_fragment", bundle) }
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments. onAttach reads COMMENT_TAG from it and
         * needs it to be non-null.
         */
        fun newInstance(bndl: Bundle): FeedbackDetailsFragment {
            val feedbackDetailsFragment = FeedbackDetailsFragment()
            feedbackDetailsFragment.arguments = bndl
            return feedbackDetailsFragment
        }
    }
}
