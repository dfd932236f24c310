/*
 * Shows one card on a screen of its own. It reads the card from the launching intent, fills the
 * image pager, and passes content and control rendering to a CardGenerator. The activity is that
 * generator's ContentObserver, so block events come back through submitCardAction and lead to
 * answer submission, image picking, upload retries, a promo event or closing. Network work runs as
 * coroutines on the main dispatcher, under a Job that onDestroy cancels, and results arrive as
 * LiveData observed against this activity. Upload state lives in pickingBlockId, uploadBlockId,
 * photoFile and uploadSources, which a pick, its activity result and its upload all read in turn.
 */
package pro.theboard.common.cards.details

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Toast
import android.arch.lifecycle.Observer

import com.lapioworks.cards.R

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgBindingKodein
import org.kodein.di.bindings.Provider

import pro.theboard.common.cards.CardsViewModelFactory
import pro.theboard.di.CardsModule
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.utils.GraphicUtil

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.widget.FrameLayout
import android.widget.LinearLayout

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.direct

import pro.theboard.common.base.BaseActivity
import pro.theboard.common.cards.CardImageSource
import pro.theboard.common.cards.CardsViewModel
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.CardGenerator
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.layout.DescriptionContentBlockCreator
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.common.preview.startPreviewActivityForResult
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.CardType
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.mapInputStatistic
import pro.theboard.network.data.models.cards.mapMultiStatistic
import pro.theboard.network.data.models.cards.mapRangeStatistic
import pro.theboard.network.data.models.cards.mapRatingStatistic
import pro.theboard.network.data.models.cards.mapReactionStatistic
import pro.theboard.network.data.models.cards.mapSingleStatistic
import pro.theboard.network.data.models.cards.mapUploadStatistic
import pro.theboard.network.data.models.cards.mapVoteStatistic
import pro.theboard.network.data.models.cards.mapYesNoStatistic
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.CardTypeEvent
import pro.theboard.network.data.models.feedback.ImageIncident

/**
 * One card on its own screen, opened from the cards tab with the card under "fd_card": its images,
 * header, blocks and controls. Answers are sent from here; the answered card then shows its
 * results (a poll closes), and the card's id goes back to the caller as the result.
 */
class CardsDetailsActivity : BaseActivity(), KodeinAware, CoroutineScope, ContentObserver {
    // KODEIN
    class CardsRepositoryRef : TypeReference<CardsRepository>()
    /**
     * Builds a new CardsViewModelFactory on each call, taking CardsRepository from the container
     * through CardsRepositoryRef; because it is bound as a Provider below, every lookup of the
     * factory runs this again.
     */
    object CardsViewModelFactoryCreator : (NoArgBindingKodein<Any?>) -> CardsViewModelFactory {
        override fun invoke(receiver: NoArgBindingKodein<Any?>): CardsViewModelFactory =
            CardsViewModelFactory(receiver.dkodein.Instance(TT(CardsRepositoryRef()), null))
    }
    /**
     * The type key under which the child container binds the factory; lookups use
     * ViewModelCardsViewModelFactoryRef, which names the same CardsViewModelFactory type.
     */
    class SubKodeinCardsViewModelFactoryRef : TypeReference<CardsViewModelFactory>()
    // Child container: parent bindings, the cards module and a provider for the view model factory
    class SubKodeinBuilder(private val parentKodein: () -> Kodein, val copy: Copy): (Kodein.MainBuilder) -> Unit {
        override fun invoke(builder: Kodein.MainBuilder) {
            // Parent bindings are added first, with the Copy mode given at 190, so the cards
            // module and the factory binding sit on top of them.
            builder.extend(parentKodein(), copy = copy)
            with(builder ){
                import(CardsModule())
                // No tag and no override flag are given; the binding is keyed on the factory type
                // for any context type.
                Bind(null, null) from Provider(contextType, TT(SubKodeinCardsViewModelFactoryRef()), CardsViewModelFactoryCreator)
            }
        }
    }

    /**
     * Defers reading the lazy parent container until the child container is actually built.
     */
    class ParentKodeinProvider(private val parentKodein: Lazy<Kodein>): () -> Kodein {
        override fun invoke(): Kodein = parentKodein.value
    }
    // ref holders
    class ViewModelCardsViewModelFactoryRef : TypeReference<CardsViewModelFactory>()
    /**
     * Keeps the dot icons in step with the pager: selected and reselected tabs get opacity 250,
     * unselected 100, the same values used when the dots are first drawn in setupImagePager.
     */
    class TabSelectionListener: TabLayout.OnTabSelectedListener{
        override fun onTabReselected(tab: TabLayout.Tab?) {
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
            tab?.icon = drawable
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 100, -1)
            tab?.icon = drawable
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
            tab?.icon = drawable
        }
    }
    /**
     * Turns the comment view off on click; a null view makes the click do nothing.
     */
    class SkipClickDisable(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = false
        }
    }

    /**
     * Only this listener re-enables the comment view; the other skip listener disables it.
     */
    class SkipClickEnable(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = true
        }
    }
    // LISTENERS
    object DiscardDismissClickListener: DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) { di!!.dismiss() }
    }

    /**
     * Both dialog listeners only dismiss the dialog and ignore which button index was pressed.
     */
    object DismissDialogClickListener: DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) {
            di!!.dismiss()
        }
    }



    /**
     * Waits for the LiveData from the view model, then adds an observer only if none is active, so
     * a repeated submit that gets the same LiveData back does not stack a second handler. A null
     * emission is ignored; a failed one shows the localized message as a toast.
     */
    private suspend fun submitCardAnswer(bndl: Bundle){
        val data = viewModel.submitAnswers(bndl).await()
        if(data.hasActiveObservers().not()) {
            data.observe(this@CardsDetailsActivity, Observer { data ->
                when (data) {
                    null -> null
                    else ->
                        when (data.isSuccessful) {
                            // Success leads to doOnSuccess, which sets the result and either
                            // closes a poll or redraws the card with statistics.
                            true -> doOnSuccess(data.value)
                            else -> Toast.makeText(this@CardsDetailsActivity, data.localizrMessage.toString(), Toast.LENGTH_SHORT).show()
                        }
                }
            })
        }
    }

    /**
     * Handles one upload result: the observer removes all of this activity's observers from the
     * LiveData on its first emission, so later emissions are not handled.
     */
    private suspend fun uploadImage(bndl: Bundle){
        val upload = viewModel.uploadImage(bndl).await()
        upload.observe(this@CardsDetailsActivity, Observer { wrapper ->
            upload.removeObservers(this@CardsDetailsActivity)
            // Whatever the branch, null included, the trailing also block recomputes the image
            // container height from the card's current images.
            when(wrapper){
                null -> null
                else -> when(wrapper.isSuccessful){
                    true -> doOnSuccessUpload(wrapper.value)
                    else -> doOnError(wrapper.code, wrapper.localizrMessage)
                }
            }.also{ this@CardsDetailsActivity.setupImageOrientation( this@CardsDetailsActivity.card?.imageContent) }
        })
    }

    // SCREEN

    private val parentKodein: Lazy<Kodein> = kodein().provideDelegate(this, null)

    /**
     * The child container is built lazily on first access, at which point the parent container is
     * read through ParentKodeinProvider.
     */
    override val kodein: Kodein by Kodein.lazy(init = SubKodeinBuilder(ParentKodeinProvider(parentKodein), Copy.NonCached))

    /**
     * Resolved on first use: the factory comes from the child container, and ViewModelProviders
     * scopes the view model to this activity.
     */
    private val viewModel: CardsViewModel by lazy {
        val viewModelFactory: CardsViewModelFactory = direct.Instance(TT(ViewModelCardsViewModelFactoryRef()), null)
        ViewModelProviders.of(this, viewModelFactory)[CardsViewModel::class.java]
    }

    private val job = Job()

    /**
     * Coroutines run on the main thread as children of job, so cancelling job also cancels pending
     * submits, uploads and events.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Set in initialize from the intent; it stays null if the intent carries no card.
     */
    private var card: Card? = null
    private var generator: CardGenerator? = null

    /** The upload block waiting for a picked image, and the camera's target file. */
    private var pickingBlockId = -1
    private var photoFile: File? = null
    /** The block whose image is being uploaded. */
    private var uploadBlockId = -1
    /** The local file last picked for each upload block, for a retry. */
    private val uploadSources = HashMap<Int, String>()

    override fun getLayoutId(): Int = R.layout.activity_cards_details

    /**
     * Sets up the toolbar, then the card; everything after the intent read depends on a card being
     * present.
     */
    override fun initialize() {
        setSupportActionBar(findViewById(R.id.toolbar))
        setDisplayHomeAsUp(true)
        title = ""

        // Without a parcelled card, the screen closes and nothing else is set up.
        val current: Card = intent?.getParcelableExtra(Card.TAG) ?: run {
            finish()
            return
        }
        card = current
        setupImagePager(current.imageContent)
        setupImageOrientation(current.imageContent)

        // A null card type is passed to valueOfString as an empty string. Polls are then bound
        // with bindDescriptionPoll and every other type with bindDescriptionCard, both with the
        // same extras and containers.
        generator = CardGenerator(this, this, DescriptionContentBlockCreator(CardType.valueOfString(current.type ?: "")))
        if (current.type == CardType.POLL.typeString) {
            generator?.bindDescriptionPoll(current, buildExtras(current), contentContainer(), controlContainer())
        } else {
            generator?.bindDescriptionCard(current, buildExtras(current), contentContainer(), controlContainer())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched from this activity once it is destroyed.
        job.cancel()
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun contentContainer(): FrameLayout? = findViewById(R.id.contentContainer)

    private fun controlContainer(): LinearLayout? = findViewById(R.id.controlContainer)

    /**
     * What the result blocks read: the result status and the average value of the card.
     */
    private fun buildExtras(card: Card): Bundle = Bundle().apply {
        // With no results the bundle is empty. The status is stored as its enum ordinal, and each
        // statistic with a non-empty avg_value overwrites card_res_avg. For example, averages "",
        // "3.5" and "4.0" visited in that order leave "4.0".
        card.results?.let { results ->
            putInt("card_res_stats", results.status.ordinal)
            results.statistics?.values?.forEach { statistic ->
                if (!statistic.avg_value.isNullOrEmpty()) putString("card_res_avg", statistic.avg_value)
            }
        }
    }

    /**
     * With no images, or no pager in the layout, nothing is set up.
     */
    private fun setupImagePager(images: List<ImageBlock>?) {
        if (images.isNullOrEmpty()) return
        val pager = findViewById<ViewPager>(R.id.imagePager) ?: return
        // A tap opens the preview with the whole image list and the tapped position, using a
        // shared-element transition on the item's image view, or on the whole item when it has
        // none.
        pager.adapter = CardsPreviewAdapter(ArrayList(images), object : CardsPreviewAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, image: CardsPreviewAdapter.ImageHolder) {
                val imageView = view.findViewById<View>(R.id.image) ?: view
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@CardsDetailsActivity, imageView, ImageViewActivity.EXTRA_IMAGE_TRANSITION_NAME)
                startPreviewActivityForResult(options, Bundle().apply {
                    putParcelableArrayList(ImageViewActivity.IMAGE_COLLECTION, ArrayList(images))
                    putInt(ImageViewActivity.IMAGE_POSITION, position)
                })
            }
        })
        // One dot per image; the current one is solid.
        val tabs = findViewById<TabLayout>(R.id.imageTabs) ?: return
        // setupWithViewPager creates the tabs from the pager's pages, so the dot icons must be set
        // after this call.
        tabs.setupWithViewPager(pager)
        for (index in 0 until tabs.tabCount) {
            tabs.getTabAt(index)?.icon = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot,
                    if (index == pager.currentItem) 250 else 100, -1)
        }
        tabs.addOnTabSelectedListener(TabSelectionListener())
        // A single image shows no dots.
        tabs.visibility = if (tabs.tabCount > 1) View.VISIBLE else View.GONE
    }

    /**
     * As in the card list, the first image decides the height: a horizontal image gets two
     * thirds of the screen width, any other a square. With no image the pager is hidden.
     */
    private fun setupImageOrientation(images: List<ImageBlock>?) {
        val container = findViewById<View>(R.id.imagesContainer) ?: return
        // With no images, the whole image area is hidden.
        if (images.isNullOrEmpty()) {
            container.visibility = View.GONE
            return
        }
        val width = resources.displayMetrics.widthPixels
        // Integer arithmetic: a width of 1080 px gives 720 for a horizontal first image and 1080
        // otherwise, and a width of 1000 gives 666.
        container.layoutParams.height = if (images[0].data?.orientation == "horizontal") width * 2 / 3 else width
        container.visibility = View.VISIBLE
        // The height was changed on layoutParams directly, so a new layout pass is requested.
        container.requestLayout()
    }

    // CONTENT OBSERVER

    override fun submitCardAction(action: SubmitAction, id: Int, contentType: String) {
        // Every generator callback is routed here; for CLICK, contentType holds a
        // ContentBlockAction name.
        when (action) {
            SubmitAction.BUILD -> submit()
            // A name other than the four listed here sends the answers.
            SubmitAction.CLICK -> when (contentType) {
                ContentBlockAction.ACTIVATE.name -> generator?.sendActionToControl(BlockAction.ENABLE)
                ContentBlockAction.DEACTIVATE.name -> generator?.sendActionToControl(BlockAction.DISABLE)
                ContentBlockAction.GALLERY.name -> pickImage(id, false)
                ContentBlockAction.CAMERA.name -> pickImage(id, true)
                else -> submit()
            }
            // Retries with the path recorded by onImagePicked; if no path is recorded for this
            // block, nothing happens.
            SubmitAction.RETRY -> uploadSources[id]?.let { startUpload(id, it) }
            // A removed photo brings the pickers back.
            SubmitAction.CLEAR -> generator?.sendAction(BlockAction.HIDE)
            // Sent only once a card is loaded.
            SubmitAction.PROMO -> card?.let { sendCardEvent(it.id, CardTypeEvent.PROMO) }
            SubmitAction.CANCEL -> finish()
        }
    }

    /**
     * Sends the answers of every block; unanswered blocks travel as invalid placeholders, and with
     * nothing answered nothing is sent.
     */
    private fun submit() {
        // With no generator, or with every answer invalid, nothing is sent; an empty list also
        // stops here, since none is true for an empty list.
        val answers = generator?.build() ?: return
        if (answers.none { it.isValid }) return
        launch { submitCardAnswer(Bundle().apply { putParcelableArrayList(Card.TAG, answers) }) }
    }

    /**
     * Sends an analytics event for the card; the awaited result is not used.
     */
    private fun sendCardEvent(cardId: Int, event: CardTypeEvent) {
        val bndl = Bundle().apply {
            putInt(Card.TAG, cardId)
            putString(Card.ANALYTIC, event.type)
        }
        launch { viewModel.sendCardEvent(bndl).await() }
    }

    /**
     * The card is answered: the caller learns its id. A poll closes; a card shows its blocks as
     * results, mapped from the response as the card list maps them.
     */
    private fun doOnSuccess(response: CardResponse?) {
        // The result is set before the poll branch, so the caller receives the card id whether the
        // screen closes or stays open.
        val current = card ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra(Card.ID, current.id))
        if (current.type == CardType.POLL.typeString) {
            finish()
            return
        }
        // The response replaces the card's results, so the buildExtras call below reads the new
        // status and average.
        current.results = response
        // Each block gets its share of the response before the generator redraws the card.
        current.contentBlocks?.forEach { mapStatistic(it, response) }
        generator?.refreshDescriptionCard(current, buildExtras(current), contentContainer(), controlContainer())
    }

    /**
     * Each block type listed here is cast to its class and passed to the matching mapper; any
     * other type is left unchanged.
     */
    private fun mapStatistic(block: ContentBlock, response: CardResponse?) {
        when (block.type) {
            ContentType.VOTE -> mapVoteStatistic(block as VoteBlock, response)
            ContentType.YESNO -> mapYesNoStatistic(block as YesNoBlock, response)
            ContentType.RATING -> mapRatingStatistic(block as RatingBlock, response)
            ContentType.REACTION -> mapReactionStatistic(block as ReactionBlock, response)
            ContentType.MULTI -> mapMultiStatistic(block as MultiBlock, response)
            ContentType.SINGLE -> mapSingleStatistic(block as SingleBlock, response)
            ContentType.RANGE -> mapRangeStatistic(block as RangeBlock, response)
            ContentType.UPLOAD -> mapUploadStatistic(block as UploadBlock, response)
            ContentType.INPUT -> mapInputStatistic(block as InputBlock, response)
            else -> {}
        }
    }

    // IMAGE UPLOAD

    private fun pickImage(blockId: Int, fromCamera: Boolean) {
        // The block id is stored before permissions are requested, so the later activity result
        // can be matched to its block.
        pickingBlockId = blockId
        if (fromCamera) {
            attemptRequestPermissions(CAMERA_PERMISSION_REQUEST_CODE) { dispatchCameraIntent() }
        } else {
            attemptRequestPermissions(IMAGE_PERMISSION_REQUEST_CODE) { dispatchGalleryIntent() }
        }
    }

    private fun dispatchGalleryIntent() {
        startActivityForResult(CardImageSource.galleryIntent(), CardImageSource.GALLERY_REQUEST_CODE)
    }

    private fun dispatchCameraIntent() {
        // If no camera intent can be built, nothing starts. Otherwise the target file is kept so
        // pickedPath can resolve the camera result.
        val (intent, file) = CardImageSource.cameraIntent(this) ?: return
        photoFile = file
        startActivityForResult(intent, CardImageSource.CAMERA_REQUEST_CODE)
    }

    /**
     * The image preview and the pickers both report back through this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The preview gives back the page the user ended on.
        if (requestCode == ImageViewActivity.RESULT_CODE && resultCode == ImageViewActivity.RESULT_CODE) {
            findViewById<ViewPager>(R.id.imagePager)?.currentItem = data?.getIntExtra(ImageViewActivity.IMAGE_POSITION, 0) ?: 0
            return
        }
        // Cancelled or failed picks are dropped here, before any path is read.
        if (resultCode != Activity.RESULT_OK) return
        CardImageSource.pickedPath(requestCode, data, photoFile)?.let { onImagePicked(it) }
    }

    /**
     * Records the path for a retry, shows the local image in the block, then starts the upload,
     * all for pickingBlockId.
     */
    private fun onImagePicked(path: String) {
        uploadSources[pickingBlockId] = path
        generator?.sendAction(BlockAction.SOURCE, Bundle().apply {
            putInt(Card.ID, pickingBlockId)
            putString(Card.IMAGE, path)
        })
        startUpload(pickingBlockId, path)
    }

    private fun startUpload(blockId: Int, path: String) {
        // A single field is used, so the result of whichever upload finishes is applied to the
        // block that was started last.
        uploadBlockId = blockId
        launch { uploadImage(Bundle().apply { putString("image_feed_incident", path) }) }
    }

    /**
     * The upload block shows the uploaded image and answers with its link.
     */
    private fun doOnSuccessUpload(image: ImageIncident?) {
        // A null image or link sends a null image string to the block.
        generator?.sendAction(BlockAction.DONE, Bundle().apply {
            putInt(Card.ID, uploadBlockId)
            putString(Card.IMAGE, image?.link)
        })
    }

    /**
     * The upload failed: the message is shown and the block offers a retry (an ERROR with no
     * image source).
     */
    private fun doOnError(code: Int, message: String) {
        // An empty message shows no toast; the error code is not used here.
        if (message.isNotEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        generator?.sendAction(BlockAction.ERROR, Bundle().apply { putInt(Card.ID, uploadBlockId) })
    }
}
