/*
 * Shows the cards tab as three lists picked by tabs and loads each list page by page as the user
 * scrolls. Card controls (share, skip, save, open, play) arrive through the adapter's listener.
 * Block actions arrive through submitCardAction, which finds the card holding the block and talks
 * to that card's CardGenerator. Page loads and list switches run in coroutines that start
 * observers, and their results come back through performOnSuccess, handleError and hideLoading. An
 * image pick keeps its block id and camera file in fields from the start of the picker until
 * onActivityResult, so a newer pick replaces them.
 */
package pro.theboard.common.cards

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.io.File

import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.cards.details.CardsDetailsActivity
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.CardGenerator
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.list.CardsAdapter
import pro.theboard.common.cards.list.CardsContentType
import pro.theboard.common.cards.list.convertIntoCard
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardTypeEvent
import pro.theboard.network.data.models.cards.responce.EventCardReason
import pro.theboard.utils.ShareUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.showActionBar

/**
 * The cards tab: cards to answer (a horizontal pager of cards whose blocks are answered in place),
 * the community's results and the user's own answers (vertical lists). A card opens in
 * [CardsDetailsActivity]; a shared or pushed card id in "card_value_id" opens that card.
 */
class CardsPollsFragment : BaseFragment(), KodeinAware, ContentObserver, CardsAdapter.OnCardActionClickListener {

    companion object {
        /** Cards asked for per page. */
        private const val PAGE_LIMIT = 20
        /**
         * Request code of the details screen. onActivityResult passes every other request code to
         * CardImageSource as an image pick.
         */
        private const val DETAILS_REQUEST_CODE = 11
    }

    /**
     * The closest Kodein container above this fragment, from the Kodein Android support extension,
     * resolved lazily and handed to CardsKodeinBuilder as the parent.
     */
    private val parentKodein: Lazy<Kodein> = kodein().provideDelegate(this, null)

    /**
     * The parent's bindings, the cards module and a provider of the view model factory.
     */
    override val kodein: Kodein by Kodein.lazy(init = CardsKodeinBuilder(LazyParentKodein(parentKodein), Copy.NonCached))

    /**
     * Resolved on first use. The factory comes from this fragment's Kodein, and ViewModelProviders
     * keeps one CardsViewModel per fragment across configuration changes.
     */
    internal val viewModel: CardsViewModel by lazy {
        val viewModelFactory: CardsViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory)[CardsViewModel::class.java]
    }

    /** The list shown; null until the first one is chosen. */
    internal var cardsContentType: CardsContentType? = null
    /**
     * Set in initializeViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var cardsAdapter: CardsAdapter

    private var cardsList: RecyclerView? = null
    private var snapHelper: PagerSnapHelper? = null
    /**
     * Set when a page request starts and cleared in hideLoading; while it is set, the scroll
     * listener asks for no further page.
     */
    private var isLoadingPage = false
    /**
     * Set by performOnSuccess when a page comes back short and cleared by reloadCards, so a
     * finished list stops asking for pages.
     */
    private var isLastPage = false
    /**
     * Id of the card whose answers were sent last, read by the submit observer when the result
     * arrives; -1 before any submit.
     */
    private var submittedCardId = -1
    /** The shared card last opened, so a second observer of the same value does not open it again. */
    private var lastSharedCard: Card? = null

    /** The upload block waiting for a picked image, and the camera's target file. */
    private var pickingBlockId = -1
    private var photoFile: File? = null
    /** The local file last picked for each upload block, for a retry. */
    private val uploadSources = HashMap<Int, String>()

    override fun getLayoutId(): Int = R.layout.fragment_cards_polls

    override fun initializeViews() {
        setTitle(Sydalio.getString(R.string.main_bottom_tab_second, ""))
        activity?.showActionBar()

        // The adapter takes this fragment both as the content observer of the cards' blocks and as
        // the listener for card actions.
        cardsAdapter = CardsAdapter(context).apply {
            addGenerator(this@CardsPollsFragment)
            cardsActionListener = this@CardsPollsFragment
        }
        // Created once here and attached or detached by showContentType whenever the list changes.
        snapHelper = PagerSnapHelper()
        cardsList = requireView().findViewById<RecyclerView>(R.id.cardsList).apply {
            adapter = cardsAdapter
            // scrollListener is a property, so it is initialised during construction and is ready
            // before any view is built.
            addOnScrollListener(scrollListener)
        }
        // Pulling reloads the current list from offset 0. The separate progress view stays hidden
        // because reloadCards does not call showLoading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)
                .setOnRefreshListener { reloadCards() }

        // The tab is selected before the listener is added, so restoring it loads the list once.
        val type = cardsContentType ?: CardsContentType.CARDS
        val tabs = requireView().findViewById<TabLayout>(R.id.cardsTabs)
        // Tab positions follow the order of CardsContentType, the same mapping onTabSelected uses
        // through values().
        tabs.getTabAt(type.ordinal)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showContentType(CardsContentType.values()[tab.position])
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showContentType(type)

        openSharedCardOf(arguments)
    }

    /**
     * A bundle delivered after the fragment is shown goes the same way as the arguments, so a
     * later card id still opens its card.
     */
    override fun receiveResult(bndl: Bundle?) {
        openSharedCardOf(bndl)
    }

    /**
     * Loads the card named under "card_value_id" (as the share or push left it) and removes the
     * key from the arguments, so the card is not opened again when the view is rebuilt.
     */
    private fun openSharedCardOf(bndl: Bundle?) {
        if (bndl == null || !bndl.containsKey(Card.ID)) return
        // Copied before the key is removed, because bndl may be the arguments bundle itself.
        val request = Bundle(bndl)
        arguments?.remove(Card.ID)
        launch { observeSingleCard(request) }
    }

    /**
     * Drops the observers of the list shown so far, then loads the first page of [type].
     */
    private fun showContentType(type: CardsContentType) {
        launch {
            fetchSelectedTypeAndRemoveObservers()
            cardsContentType = type
            // Cards to answer page sideways one at a time; results are a vertical list.
            val horizontal = type == CardsContentType.CARDS
            // 0 stands for horizontal and 1 for vertical, the same values as
            // LinearLayoutManager.HORIZONTAL and VERTICAL.
            cardsAdapter.setOrientation(if (horizontal) 0 else 1)
            cardsList?.layoutManager = LinearLayoutManager(context,
                    if (horizontal) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, false)
            // Attaching null detaches the helper, so the vertical lists scroll freely instead of
            // snapping one card at a time.
            snapHelper?.attachToRecyclerView(if (horizontal) cardsList else null)
            // The progress view shows only when the pull-to-refresh spinner is not already
            // turning.
            showLoading()
            reloadCards()
        }
    }

    /**
     * isLastPage is reset so the new list can page again after the old one reached its end.
     */
    private fun reloadCards() {
        cardsAdapter.clear()
        isLastPage = false
        loadPage(0)
    }

    /**
     * The offset is the number of cards already held. With PAGE_LIMIT 20, the third page asks for
     * offset 40. The call does nothing until a list type has been chosen.
     */
    private fun loadPage(offset: Int) {
        if (cardsContentType == null) return
        isLoadingPage = true
        val bndl = Bundle().apply {
            putInt("limit", PAGE_LIMIT)
            putInt("offset", offset)
        }
        launch { observeCards(bndl) }
    }

    internal fun performOnSuccess(value: List<Card>?) {
        // A page shorter than the limit is the last one.
        isLastPage = (value?.size ?: 0) < PAGE_LIMIT
        cardsAdapter.addCards(value)
        // Posted to the list's queue so the visible range is read after the added cards are laid
        // out.
        cardsList?.post { markVisibleCardsAsSeen() }
    }

    internal fun handleError(code: Int, msg: String) {
        // An empty message shows no toast.
        if (msg.isNotEmpty()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Ends both loading states, the pull spinner and the progress view, and lets the scroll
     * listener ask for pages again.
     */
    internal fun hideLoading() {
        isLoadingPage = false
        view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing = false
        showProgress(false)
    }

    /**
     * The progress shows unless the pull-to-refresh spinner already does.
     */
    private fun showLoading() {
        if (view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing != true) {
            showProgress(true)
        }
    }

    private fun showProgress(visible: Boolean) {
        view?.findViewById<View>(R.id.progress)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    internal fun openSharedCard(value: Card?) {
        // Compared by reference: the same Card object delivered again is ignored, while an equal
        // but new object opens again.
        if (value == null || value === lastSharedCard) return
        lastSharedCard = value
        openCardDetails(value, null)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            // The next page is asked for when the last card comes into view.
            if (!isLoadingPage && !isLastPage && cardsAdapter.itemCount > 0 &&
                    layoutManager.findLastVisibleItemPosition() >= cardsAdapter.itemCount - 1) {
                // With 20 cards the last index is 19. Once findLastVisibleItemPosition reaches 19
                // and no load is running, offset 20 is requested.
                loadPage(cardsAdapter.itemCount)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Seen events are sent when scrolling stops, not on every scrolled frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) markVisibleCardsAsSeen()
        }
    }

    /**
     * Cards to answer that come into view are reported as seen, each once.
     */
    private fun markVisibleCardsAsSeen() {
        if (cardsContentType != CardsContentType.CARDS) return
        val layoutManager = cardsList?.layoutManager as? LinearLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // NO_POSITION comes back when nothing is laid out, for example in an empty list.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        cardsAdapter.markItemRangeAsSeen(first, last).forEach {
            sendCardEvent(it.id, CardTypeEvent.SEEN)
        }
    }

    /**
     * Packs the card id, the event's type string and an optional reason, then awaits the view
     * model's call in a coroutine; nothing is shown to the user for the result.
     */
    private fun sendCardEvent(cardId: Int, event: CardTypeEvent, reason: EventCardReason? = null) {
        val bndl = Bundle().apply {
            putInt(Card.TAG, cardId)
            putString(Card.ANALYTIC, event.type)
            reason?.let { putParcelable(EventCardReason.TAG, it) }
        }
        launch { viewModel.sendCardEvent(bndl).await() }
    }

    // CARD ACTIONS

    override fun onShareClick(card: CardsAdapter.CardWrapper) {
        val activity = activity ?: return
        val host = Sydalio.getStringNoDefaultValue(activity, R.string.card_host)
        // The text is the title, or nothing, followed by a line with the host and the card id. For
        // example, title Poll and id 42 give Poll, a line break, then host/42.
        val description = "${card.title ?: ""}\n$host/${card.id}"
        AnaliticsEventHelper().cards_share_card()
        // SHARE is reported only when the dialog's listener fires. A null dialog shows nothing.
        ShareUtil.shareWithCustomDialog(activity, description, Sydalio.getString(R.string.app_name, ""),
                ShareUtil.OnShareListener { _, _ -> sendCardEvent(card.id, CardTypeEvent.SHARE) })?.show()
    }

    override fun onSkipClick(card: CardsAdapter.CardWrapper) {
        val activity = activity ?: return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_card_skip, null)
        val comment = view.findViewById<EditText>(R.id.skipComment)
        // Only the fourth reason, "other", takes a comment.
        view.findViewById<View>(R.id.skipReason1).setOnClickListener(SkipClickDisable(comment))
        view.findViewById<View>(R.id.skipReason2).setOnClickListener(SkipClickDisable(comment))
        view.findViewById<View>(R.id.skipReason3).setOnClickListener(SkipClickDisable(comment))
        view.findViewById<View>(R.id.skipReason4).setOnClickListener(SkipClickEnable(comment))
        view.findViewById<View>(R.id.skipReason5).setOnClickListener(SkipClickDisable(comment))

        AlertDialog.Builder(activity)
                .setTitle(Sydalio.getString(R.string.cards_skip_title, ""))
                .setView(view)
                .setPositiveButton(Sydalio.getString(R.string.cards_action_skip, "")) { _, _ ->
                    val reason = when (view.findViewById<RadioGroup>(R.id.skipReasons).checkedRadioButtonId) {
                        // These buttons map to reasons 2 to 5. Any other id falls to reason 1
                        // under else, including -1, which means no button is checked.
                        R.id.skipReason2 -> 2
                        R.id.skipReason3 -> 3
                        R.id.skipReason4 -> 4
                        R.id.skipReason5 -> 5
                        else -> 1
                    }
                    // The comment counts only while the field is enabled, and the reason listeners
                    // switch that state.
                    val text = if (comment.isEnabled) comment.text.toString() else ""
                    sendCardEvent(card.id, CardTypeEvent.SKIP, EventCardReason(reason, text))
                    // The card leaves the list at once, without waiting for the event's result.
                    removeCard(card.id)
                }
                .setNegativeButton(Sydalio.getString(R.string.cancel, ""), SkipClickDismiss)
                .create()
                .show()
    }

    override fun onSaveClick(card: CardsAdapter.CardWrapper) {
        AnaliticsEventHelper().cardsSaveCard()
        // Saving only reports a FAVOURITE event; the card stays in the list.
        sendCardEvent(card.id, CardTypeEvent.FAVOURITE)
        Toast.makeText(context, Sydalio.getString(R.string.cards_saved, ""), Toast.LENGTH_SHORT).show()
    }

    override fun onCardsClick(card: CardsAdapter.CardWrapper, viewHolder: CardsAdapter.ViewHolder) {
        // The card's image moves into the details screen's image pager.
        val image = viewHolder.imageHolder?.takeIf { !card.imagesBlocks.isNullOrEmpty() }
        openCardDetails(card.convertIntoCard(), image)
    }

    override fun onPlayClick(card: CardsAdapter.CardWrapper) {
        // Only the first video block's URL is used. A missing or empty URL does nothing.
        val url = card.videoBlocks?.firstOrNull()?.data?.url
        if (!url.isNullOrEmpty()) {
            UrlUtils.openLinkCustomTabs(context, url)
        }
    }

    private fun openCardDetails(card: Card, sharedImage: View?) {
        val activity = activity ?: return
        val intent = Intent(activity, CardsDetailsActivity::class.java).putExtra(Card.TAG, card)
        val options = sharedImage?.let {
            // The view takes the transition name the details screen also uses, which pairs the two
            // views for the shared-element animation.
            it.transitionName = ImageViewActivity.EXTRA_IMAGE_TRANSITION_NAME
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, it, ImageViewActivity.EXTRA_IMAGE_TRANSITION_NAME)
        }
        // The result comes back in onActivityResult under DETAILS_REQUEST_CODE and may carry the
        // id of a card to remove.
        startActivityForResult(intent, DETAILS_REQUEST_CODE, options?.toBundle())
    }

    /**
     * An answered or skipped card leaves the list of cards to answer.
     */
    private fun removeCard(cardId: Int) {
        // In the results and own-answers lists, a card stays even after it is answered.
        if (cardsContentType != CardsContentType.CARDS) return
        cardsAdapter.removeItemById(cardId)
        if (cardsAdapter.itemCount == 0) {
            view?.findViewById<View>(R.id.emptyContainer)?.visibility = View.VISIBLE
        }
    }

    // CONTENT OBSERVER

    override fun submitCardAction(action: SubmitAction, id: Int, contentType: String) {
        // The card is found once from the block id. BUILD and unknown clicks submit answers,
        // ACTIVATE and DEACTIVATE switch the card's control, GALLERY and CAMERA pick an image for
        // the block, and RETRY uploads the last picked file again.
        val position = findCardPosition(id)
        when (action) {
            SubmitAction.BUILD -> submitAnswers(position)
            SubmitAction.CLICK -> when (contentType) {
                // contentType carries the name of a ContentBlockAction, so it is compared with the
                // enum names.
                ContentBlockAction.ACTIVATE.name -> generatorAt(position)?.sendActionToControl(BlockAction.ENABLE)
                ContentBlockAction.DEACTIVATE.name -> generatorAt(position)?.sendActionToControl(BlockAction.DISABLE)
                ContentBlockAction.GALLERY.name -> pickImage(id, false)
                ContentBlockAction.CAMERA.name -> pickImage(id, true)
                else -> submitAnswers(position)
            }
            // RETRY does nothing for a block that never had a picked file.
            SubmitAction.RETRY -> uploadSources[id]?.let { uploadImage(id, it) }
            // A removed photo brings the pickers of the card back.
            SubmitAction.CLEAR -> generatorAt(position)?.sendAction(BlockAction.HIDE)
            SubmitAction.PROMO -> cardsAdapter.getItem(position)?.let { sendCardEvent(it.id, CardTypeEvent.PROMO) }
            SubmitAction.CANCEL -> {}
        }
    }

    /**
     * The card holding the block [blockId], else the card in view.
     */
    private fun findCardPosition(blockId: Int): Int {
        // -1 means no block, so the scan is skipped. The scan walks every card's blocks in order,
        // and the first card holding the id wins.
        if (blockId != -1) {
            for (index in 0 until cardsAdapter.itemCount) {
                if (cardsAdapter.getItem(index)?.contentBlocks?.any { it.id == blockId } == true) return index
            }
        }
        // The fallback is the first fully visible card, else the first partly visible one; in the
        // horizontal pager that is the card on screen. NO_POSITION comes back when nothing is laid
        // out.
        val layoutManager = cardsList?.layoutManager as? LinearLayoutManager ?: return RecyclerView.NO_POSITION
        val complete = layoutManager.findFirstCompletelyVisibleItemPosition()
        return if (complete != RecyclerView.NO_POSITION) complete else layoutManager.findFirstVisibleItemPosition()
    }

    /**
     * Each card keeps its generator in its tag. A negative position or a tag of another type gives
     * null, and callers then do nothing.
     */
    private fun generatorAt(position: Int): CardGenerator? =
            if (position < 0) null else cardsAdapter.getItem(position)?.tag as? CardGenerator

    /**
     * Sends the answers of the card at [position]. A card answered in the list sends its blocks'
     * answers; a card whose blocks are not shown in the list (only its controls are) opens in the
     * details screen instead.
     */
    private fun submitAnswers(position: Int) {
        if (position < 0) return
        val card = cardsAdapter.getItem(position) ?: return
        // A null result from the adapter stops here without opening anything.
        val answers = cardsAdapter.generateAnswer(position) ?: return
        if (answers.isEmpty()) {
            openCardDetails(card.convertIntoCard(), null)
            return
        }
        // Blocks left unanswered travel as invalid placeholders; with nothing answered there is
        // nothing to send.
        if (answers.none { it.isValid }) return

        // Kept in a field because the observer below reads it when the result arrives; a newer
        // submit replaces it.
        submittedCardId = card.id
        showProgress(true)
        launch {
            val data = viewModel.submitAnswers(Bundle().apply { putParcelableArrayList(Card.TAG, answers) }).await()
            if (!data.hasActiveObservers()) {
                // Bound to this fragment's lifecycle. On success the submitted card leaves the
                // list, on failure the message is shown, and a null value only hides the progress.
                data.observe(this@CardsPollsFragment, Observer {
                    showProgress(false)
                    if (it != null && it.isSuccessful) {
                        removeCard(submittedCardId)
                    } else if (it != null) {
                        handleError(it.code, it.localizrMessage)
                    }
                })
            }
        }
    }

    // IMAGE UPLOAD

    private fun pickImage(blockId: Int, fromCamera: Boolean) {
        // Stored before the permission request, because the picker's result comes back in
        // onActivityResult without any block id.
        pickingBlockId = blockId
        val baseActivity = activity as? BaseActivity ?: return
        if (fromCamera) {
            baseActivity.attemptRequestPermissions(BaseActivity.CAMERA_PERMISSION_REQUEST_CODE) { dispatchCameraIntent() }
        } else {
            baseActivity.attemptRequestPermissions(BaseActivity.IMAGE_PERMISSION_REQUEST_CODE) { dispatchGalleryIntent() }
        }
    }

    private fun dispatchGalleryIntent() {
        // The gallery and camera codes come from CardImageSource, so onActivityResult tells them
        // apart from DETAILS_REQUEST_CODE.
        startActivityForResult(CardImageSource.galleryIntent(), CardImageSource.GALLERY_REQUEST_CODE)
    }

    private fun dispatchCameraIntent() {
        // cameraIntent returns the intent together with the file the camera will write. A null
        // result or a missing context starts nothing.
        val (intent, file) = CardImageSource.cameraIntent(context ?: return) ?: return
        // Kept so pickedPath can read the camera's file when the result arrives.
        photoFile = file
        startActivityForResult(intent, CardImageSource.CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or details screen changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == DETAILS_REQUEST_CODE) {
            // The details screen returns the answered card's id. A missing extra (-1) or null data
            // leaves the list as it is.
            data?.getIntExtra(Card.ID, -1)?.takeIf { it != -1 }?.let { removeCard(it) }
        } else {
            // Every other code goes to CardImageSource, which gets the camera file and returns the
            // picked path or null.
            CardImageSource.pickedPath(requestCode, data, photoFile)?.let { onImagePicked(it) }
        }
    }

    private fun onImagePicked(path: String) {
        val blockId = pickingBlockId
        // Remembered so RETRY can upload the same file again.
        uploadSources[blockId] = path
        // The block first gets the local path under SOURCE, then the upload result under DONE or
        // ERROR.
        generatorAt(findCardPosition(blockId))?.sendAction(BlockAction.SOURCE, Bundle().apply {
            putInt(Card.ID, blockId)
            putString(Card.IMAGE, path)
        })
        uploadImage(blockId, path)
    }

    /**
     * Uploads the file and tells the block: DONE with the uploaded link, or ERROR (no source),
     * which offers a retry.
     */
    private fun uploadImage(blockId: Int, path: String) {
        launch {
            val upload = viewModel.uploadImage(Bundle().apply { putString("image_feed_incident", path) }).await()
            upload.observe(this@CardsPollsFragment, Observer { wrapper ->
                upload.removeObservers(this@CardsPollsFragment)
                wrapper ?: return@Observer
                val payload = Bundle().apply { putInt(Card.ID, blockId) }
                if (wrapper.isSuccessful) {
                    payload.putString(Card.IMAGE, wrapper.value?.link)
                    // The card is looked up again because cards may have moved or left the list
                    // during the upload; if no card is found, the result is dropped.
                    generatorAt(findCardPosition(blockId))?.sendAction(BlockAction.DONE, payload)
                } else {
                    handleError(wrapper.code, wrapper.localizrMessage)
                    generatorAt(findCardPosition(blockId))?.sendAction(BlockAction.ERROR, payload)
                }
            })
        }
    }
}
