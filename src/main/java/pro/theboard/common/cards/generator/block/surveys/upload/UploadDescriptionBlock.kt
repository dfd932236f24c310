/*
 * Renders one upload step of a survey card and mirrors the state of its photo upload. generate
 * inflates the layout, and bindView caches child views into fields, fills the title, description
 * and optional comment field, and routes all button clicks to onClick. onClick reports gallery,
 * camera, retry and clear requests to contentObserver, which does the picking and uploading.
 * Results come back through bindAction, keyed by the "card_value_id" payload entry. imageURL is
 * the shared state that decides whether the pick buttons or the preview are shown. Until generate
 * has run, the cached view fields are null and every visibility change is silently skipped.
 */
package pro.theboard.common.cards.generator.block.surveys.upload

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso
import java.io.File
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.showKeyBoard

class UploadDescriptionBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {
    private var view: View? = null
    private var cameraAction: View? = null
    private var galleryAction: View? = null

    /**
     * Replaced by infoBlock's uuid each time generate runs with an infoBlock set.
     */
    private var valueUID: String? = ""
    var infoBlock: UploadBlock? = null
    var contentObserver: ContentObserver? = null
    /**
     * Falls back to -1 when no infoBlock is assigned, the same fallback onClick sends with its
     * actions.
     */
    override fun getId(): Int {
        return this.infoBlock?.id ?: -1
    }

    private var uploadProgress: View? = null
    private var retryUploadImage: View? = null
    /**
     * Set true on DONE; on ERROR it is recomputed from whether the payload carried an image
     * source.
     */
    private var isSuccessUploadStatus: Boolean = false

    /**
     * HIDE restores the pick buttons on every block, whatever its id. Other actions apply only
     * when the payload's "card_value_id" equals infoBlock's id. For example, id 7 against block 7
     * is handled, but id 7 against block 5 is ignored. A missing key reads as 0.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
        if (action == BlockAction.HIDE) {
            galleryAction?.visibility = View.VISIBLE
            cameraAction?.visibility = View.VISIBLE
        }
        val currentUID = payload.getInt("card_value_id", 0)
        if (currentUID == infoBlock?.id) {
            when (action) {
                BlockAction.ERROR -> {
                    val imgSrc = payload.getString("card_image_source") ?: ""
                    // The retry button appears only when the payload has no image source or an
                    // empty one; the spinner is hidden in either case.
                    isSuccessUploadStatus = imgSrc.isEmpty()
                    if (isSuccessUploadStatus) {
                        retryUploadImage?.visibility = View.VISIBLE
                    }
                    uploadProgress?.visibility = View.GONE
                }
                BlockAction.SOURCE -> {
                    // A new local path re-runs setupPreviewBox, which hides the pick buttons,
                    // loads the preview and leaves the spinner showing until DONE or ERROR
                    // arrives.
                    imageURL = payload.getString("card_image_source")
                    setupPreviewBox()
                }
                BlockAction.DONE -> {
                    // Success hides both the retry button and the spinner, and replaces imageURL
                    // with the payload's source.
                    isSuccessUploadStatus = true
                    imageURL = payload.getString("card_image_source")
                    retryUploadImage?.visibility = View.GONE
                    uploadProgress?.visibility = View.GONE
                }
                BlockAction.HIDE -> {
                    galleryAction?.visibility = View.VISIBLE
                    cameraAction?.visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }
    }

    /**
     * Inflates a fresh layout on each call and overwrites the stored view. The root gets the block
     * id, so onClick-independent lookups by that id find this block.
     */
    override fun generate(): View? {
        view = LayoutInflater.from(context).inflate(R.layout.card_upload_control_block_description, null)
        infoBlock?.let {
            view!!.id = it.id
            valueUID = it.uuid
        }
        return bindView(view)
    }

    /**
     * Returns null only if inflation gave no view; otherwise the child views cached here are the
     * ones bindAction and onClick later toggle.
     */
    private fun bindView(view: View?): View? {
        if (view == null) return null
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(android.support.v4.R.id.title)?.apply { Sydalio.setText(this, infoBlock?.title) }
        }
        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.apply { Sydalio.setText(this, infoBlock?.title) }
        }
        // The comment box is shown only when the block data enables comments. Its input is capped
        // at comment_max_chars, and the watcher mirrors typing into userComment.
        if (infoBlock?.data != null && infoBlock!!.data!!.has_comment) {
            commentField = view.findViewById(R.id.commentField)
            commentField?.visibility = View.VISIBLE
            commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(infoBlock!!.data!!.comment_max_chars))
            commentField?.addTextChangedListener(addTextWatcher())
        } else
            view.findViewById<View>(R.id.commentField)?.visibility = View.GONE
        galleryAction = view.findViewById(R.id.galleryAction)
        cameraAction = view.findViewById(R.id.cameraAction)
        retryUploadImage = view.findViewById(R.id.retryImageUpload)
        uploadProgress = view.findViewById(R.id.uploadProgressBar)
        photoContainer = view.findViewById(R.id.photoContainer)
        photoPreview = view.findViewById(pro.theboard.hyvinka.R.id.photoPreview)
        // Title and description text are set again here, whether or not the branches above hid
        // those views.
        view.findViewById<TextView>(android.support.v4.R.id.title)?.apply { Sydalio.setText(this, infoBlock?.title) }
        view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.apply { Sydalio.setText(this, infoBlock?.description) }
        commentField?.setOnClickListener(this)
        view.findViewById<View>(R.id.removePhotoAction)?.setOnClickListener(this)
        view.findViewById<View>(R.id.quickGalleryAction)?.setOnClickListener(this)
        galleryAction?.setOnClickListener(this)
        cameraAction?.setOnClickListener(this)
        view.findViewById<View>(R.id.quickCameraAction)?.setOnClickListener(this)
        retryUploadImage?.setOnClickListener(this)
        // The container height is fixed before setupPreviewBox shows it, so Picasso's fit() has a
        // measured target size.
        view.findViewById<View>(R.id.photoContainer)?.layoutParams?.height = heightPreview
        setupPreviewBox()
        return view
    }

    private fun addTextWatcher(): TextWatcher {

        return object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            /**
             * Each edit overwrites userComment with the full current text; the other two callbacks
             * do nothing.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                userComment = s?.toString()
            }
        }
    }

    private var photoContainer: View? = null

    var imageURL: String? = null

    // Preview height is two thirds of the screen width
    private val heightPreview: Int by lazy {
        // Multiplying before dividing keeps integer precision. A width of 1080 gives 1080*2/3 =
        // 720, while dividing first would give 2/3 = 0.
        context.resources.displayMetrics.widthPixels * 2 / 3
    }

    private var photoPreview: AppCompatImageView? = null
    private var commentField: EditText? = null
    private var userComment: String? = null

    /**
     * With no path, the pick buttons show and the preview hides. With a path, the buttons hide,
     * the preview loads and the spinner starts.
     */
    private fun setupPreviewBox() {
        if (imageURL.isNullOrEmpty()) {
            galleryAction?.visibility = View.VISIBLE
            cameraAction?.visibility = View.VISIBLE
            photoContainer?.visibility = View.GONE
        } else {
            galleryAction?.visibility = View.GONE
            cameraAction?.visibility = View.GONE
            uploadPhoto()
            photoContainer?.visibility = View.VISIBLE
            uploadProgress?.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the preview from imageURL as a local file path, cropped to fill the container. It is
     * called only from setupPreviewBox's non-empty branch, so File never receives a null path.
     */
    private fun uploadPhoto() {
        photoPreview?.let {
            Picasso.get()
                    .load(Uri.fromFile(File(imageURL)))
                    .fit()
                    .centerCrop()
                    .into(it as ImageView)
        }
    }

    /**
     * The quick and regular buttons send the same CLICK with GALLERY or CAMERA as the content
     * type; the observer decides what picking means.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.removePhotoAction -> {
                skipUploadImage()
            }
            R.id.galleryAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id
                    ?: -1, contentType = ContentBlockAction.GALLERY.name)
            R.id.cameraAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id
                    ?: -1, contentType = ContentBlockAction.CAMERA.name)
            R.id.quickGalleryAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id
                    ?: -1, contentType = ContentBlockAction.GALLERY.name)
            R.id.quickCameraAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id
                    ?: -1, contentType = ContentBlockAction.CAMERA.name)
            R.id.retryImageUpload -> {
                // The spinner is shown before RETRY is sent, so the pending state is visible until
                // bindAction reports DONE or ERROR.
                uploadProgress?.visibility = View.VISIBLE
                retryUploadImage?.visibility = View.GONE
                contentObserver?.submitCardAction(SubmitAction.RETRY, infoBlock?.id
                        ?: -1)
            }
        }
    }

    /**
     * Resets to the empty state locally: the buttons show, the preview hides, the drawable is
     * cleared and imageURL is dropped. CLEAR is then sent without a block id.
     */
    private fun skipUploadImage() {
        cameraAction?.visibility = View.VISIBLE
        galleryAction?.visibility = View.VISIBLE
        photoContainer?.visibility = View.GONE
        photoPreview?.setImageResource(0)
        imageURL = null
        contentObserver?.submitCardAction(SubmitAction.CLEAR)
    }

    /**
     * Contributes no answers; each call returns a new empty list.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }

    /**
     * Opens a full-width comment dialog prefilled with userComment. Pressing OK with empty text
     * shows an error and keeps the dialog open. Otherwise it stores the comment, hides the
     * keyboard, copies the text into commentField and dismisses.
     */
    private fun showEditDialog() {
        // Declared before the click lambda so the lambda can dismiss the dialog assigned later,
        // once create has run.
        var dialogComment: Dialog? = null
        val cView = LayoutInflater.from(context).inflate(R.layout.dialog_card_input, null)
        if (userComment.isNullOrEmpty().not()) {
            cView?.findViewById<EditText>(R.id.comment)?.apply { Sydalio.setText(this, userComment) }
        }
        cView?.findViewById<EditText>(R.id.comment)?.imeOptions = EditorInfo.IME_ACTION_DONE
        cView?.findViewById<View>(R.id.okButtonFab)?.setOnClickListener {
            val commentInputLayout: TextInputLayout? = cView.findViewById(R.id.commentInputLayout)
            val commentInput: EditText? = cView.findViewById(R.id.comment)
            commentInput?.let {
                val commentText = commentInput.text
                if (commentText.isNullOrEmpty()) {
                    commentInputLayout?.error = Sydalio.getString(R.string.feed_no_comment_alert, "")
                    commentInput.requestFocus()
                    return@setOnClickListener
                }
                userComment = commentInput.text.toString()
                context.hideKeyBoard(commentInput)
                commentField?.apply { Sydalio.setText(this, userComment) }
            }
            dialogComment?.dismiss()
        }
        dialogComment = AlertDialog.Builder(context).setView(cView).create()
        dialogComment?.setOnShowListener { }
        dialogComment?.setOnCancelListener { context.hideKeyBoard() }
        // The dialog is pinned to the top of the window and pushed down by this dimension, in
        // pixels.
        val topOffset = context.resources.getDimension(R.dimen.bottom_navigation_min_width).toInt()
        dialogComment?.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.TOP)
            val windowLayoutParams = it.attributes
            windowLayoutParams.y = topOffset
            it.attributes = windowLayoutParams
        }
        dialogComment?.show()
        // The keyboard is requested only after the dialog is shown, so the input can receive
        // focus.
        context.showKeyBoard()
    }
}
