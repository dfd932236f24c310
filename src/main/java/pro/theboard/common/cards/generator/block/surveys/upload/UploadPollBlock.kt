/*
 * Shows a card block where the user attaches a photo from the gallery or camera, with an optional
 * length-limited comment, and reports it as an answer. generate inflates the layout that
 * layCreator picks for the block type, and bindView caches the child views into fields. Clicks on
 * the pick and retry buttons go out through contentObserver. The host then reports back through
 * bindAction with a Bundle keyed by card_value_id. SOURCE stores the image path and shows the
 * preview with a spinner, and DONE or ERROR records the upload result. infoBlock, layCreator and
 * contentObserver must be set before generate is called, and build reads the state that these
 * calls leave.
 */
package pro.theboard.common.cards.generator.block.surveys.upload

import android.net.Uri
import android.content.Context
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
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso
import java.io.File
import java.util.ArrayList
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.showKeyBoard

class UploadPollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * Falls back to -1 when no infoBlock is set, the same id that onClick sends in that case.
     */
    override fun getId(): Int = infoBlock?.id ?: -1

    var infoBlock: UploadBlock?=null
    var layCreator: LayoutCreator?=null
    var contentObserver: ContentObserver?=null

    /**
     * Copied from the block's uuid in generate; while it is null or empty, retrieveValidAnswer
     * marks the answer invalid.
     */
    private var valueUID: String? = ""
    /**
     * Computed once, on the first bindView, as two thirds of the screen width: a 1080 px wide
     * screen gives 720 px.
     */
    private val heightPreview: Int by lazy {
        val displayMetrics = context.resources.displayMetrics
        displayMetrics.widthPixels.times(2).div(3)
    }

    /**
     * Only DONE sets this to true, while SOURCE and ERROR reset it, so a newly chosen image counts
     * only after its upload succeeds.
     */
    private var isSuccessUploadStatus = false
    private var galleryAction: View? = null
    private var cameraAction: View? = null
    private var retryUploadImage: View? = null
    private var uploadProgress: View? = null
    private var photoContainer: View? = null
    private var photoPreview: AppCompatImageView? = null
    private var commentField: EditText? = null
    internal var characterCounter: TextView? = null

    /**
     * Updated on every keystroke by the watcher from addTextWatcher, and also by the OK button in
     * showEditDialog.
     */
    private var userComment: String? = null
    /**
     * SOURCE sets this to a file path that uploadPhoto opens as a local File; DONE overwrites it
     * with whatever source the payload carries, without redrawing the preview.
     */
    var imageURL: String? = null

    /**
     * Ignores payloads meant for other blocks: it acts only when card_value_id equals this block's
     * non-null id. Bundle.getInt returns 0 for a missing key, so such a payload can only match a
     * block whose id is 0.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
        val valueId = payload.getInt("card_value_id")
        if (valueId == infoBlock?.id && infoBlock?.id != null) {
            when (action) {
                BlockAction.DONE -> {
                    isSuccessUploadStatus = true
                    imageURL =
                            payload.getString("card_image_source")
                    retryUploadImage?.visibility = View.GONE
                    uploadProgress?.visibility = View.GONE
                }
                BlockAction.ERROR -> {
                    isSuccessUploadStatus = false
                    // The retry button appears only when the ERROR payload carries no image
                    // source; the spinner is hidden either way.
                    if (payload.getString("card_image_source").isNullOrEmpty()) retryUploadImage?.visibility =
                            View.VISIBLE
                    uploadProgress?.visibility = View.GONE
                }
                BlockAction.SOURCE -> {
                    isSuccessUploadStatus = false
                    imageURL =
                            payload.getString("card_image_source")
                    // Shows the preview and turns on the spinner; the outcome arrives later as
                    // DONE or ERROR.
                    setupPreviewBox()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Returns a bare empty View when layCreator or infoBlock is missing, so callers always get a
     * non-null view from this path.
     */
    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            val resourceId = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            // Inflated without a parent, so the root's XML layout params are not applied until the
            // caller attaches the view.
            var blockView = LayoutInflater.from(context).inflate(resourceId, null)
            infoBlock?.let {
                blockView.id = it.id
                valueUID = it.uuid
            }

            bindView(blockView)
        } else View(context)
    }

    /**
     * Stores the found child views in fields, so calling generate again rebinds every later
     * visibility change to the newest view.
     */
    private fun bindView(view: View?): View? {
        if (view != null) {
            //Generate Header
            if (infoBlock?.title.isNullOrEmpty()) {
                val textHeader = view.findViewById<TextView>(android.support.v4.R.id.title)
                textHeader?.visibility = View.GONE
            } else {
                val textHeader = view.findViewById<TextView>(android.support.v4.R.id.title)
                textHeader?.visibility = View.VISIBLE

                val textHeaderView = view.findViewById<TextView>(android.support.v4.R.id.title)
                textHeaderView?.let { Sydalio.setText(it, infoBlock?.title) }
            }

            //Generate Description
            if (infoBlock?.description.isNullOrEmpty()) {
                val textDescription = view.findViewById<TextView>(R.id.description)
                textDescription?.visibility = View.GONE
            } else {
                val textDescription = view.findViewById<TextView>(R.id.description)
                textDescription?.visibility = View.VISIBLE

                val textDescriptionView = view.findViewById<TextView>(R.id.description)
                textDescriptionView?.let { Sydalio.setText(it, infoBlock?.description) }
            }

            //Generate comment view if needed.
            if (infoBlock?.data?.has_comment == true) {
                commentField = view.findViewById(R.id.commentField)
                commentField?.visibility = View.VISIBLE
                // The LengthFilter stops input at comment_max_chars, so the counter below can
                // never pass its maximum.
                commentField?.filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(infoBlock!!.data!!.comment_max_chars))
                commentField?.addTextChangedListener(addTextWatcher())

                characterCounter = view.findViewById(R.id.characterCounter)
                val comment_max_chars = infoBlock?.data?.comment_max_chars ?: 250
                characterCounter?.let { Sydalio.setText(it, "0/$comment_max_chars") }
                // A second watcher, separate from the one that stores userComment, keeps the
                // counter current: typing 12 characters with a limit of 250 shows "12/250".
                commentField?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                    ) {
                    }

                    override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                    ) {
                        val currentLength = s?.length?.toString() ?: "0"
                        characterCounter?.let { Sydalio.setText(it, "$currentLength/$comment_max_chars") }
                    }
                })
            } else {
                // Without has_comment, both views are hidden and commentField stays unassigned, so
                // the later commentField calls do nothing.
                view.findViewById<View>(R.id.commentField)?.visibility = View.GONE
                view.findViewById<View>(R.id.characterCounter)?.visibility = View.GONE
            }

            //Prepare Button Layer

            galleryAction = view.findViewById<View>(R.id.galleryAction)
            cameraAction = view.findViewById<View>(R.id.cameraAction)
            retryUploadImage = view.findViewById<View>(R.id.retryImageUpload)
            uploadProgress = view.findViewById<View>(R.id.uploadProgressBar)


            photoContainer = view.findViewById<View>(R.id.photoContainer)
            photoPreview = view.findViewById(R.id.photoPreview)


            //Edit Views
            view.findViewById<TextView>(android.support.v4.R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
            view.findViewById<TextView>(R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }

            commentField?.setOnClickListener(this)

            view.findViewById<View>(R.id.removePhotoAction)?.setOnClickListener(this)
            view.findViewById<View>(R.id.quickGalleryAction)?.setOnClickListener(this)
            galleryAction?.setOnClickListener(this)

            cameraAction?.setOnClickListener(this)
            view.findViewById<View>(R.id.quickCameraAction)?.setOnClickListener(this)

            retryUploadImage?.setOnClickListener(this)

            //Preview height is two thirds of the screen width
            view.findViewById<View>(R.id.photoContainer)?.layoutParams?.height = heightPreview

            // Run at bind time, so a block regenerated while imageURL is set shows the preview
            // again, with the spinner visible.
            setupPreviewBox()
        }

        return view
    }

    private fun addTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                userComment = s?.toString()
            }
        }
    }

    /**
     * Switches between the two states of the block: pick buttons when there is no image path, or
     * the preview plus spinner when there is one.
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
     * Loads the local file into the preview with Picasso, scaled to fit the container and
     * center-cropped. The non-null assertion holds because setupPreviewBox calls this only after
     * checking that imageURL is not empty.
     */
    private fun uploadPhoto() {
        photoPreview?.apply {
            val imageFile = File(imageURL!!)
            val imageUri = Uri.fromFile(imageFile)
            Picasso.get().load(imageUri).fit().centerCrop().into(this)
        }
    }

    /**
     * The quick and regular buttons send the same GALLERY or CAMERA action name, so the host
     * cannot tell which one was tapped.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.quickGalleryAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.GALLERY.name)
            R.id.galleryAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.GALLERY.name)
            R.id.quickCameraAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.CAMERA.name)
            R.id.cameraAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.CAMERA.name)
            R.id.removePhotoAction -> skipUploadImage()
            // Shows the spinner and hides the retry button before asking the observer to retry, so
            // the UI waits for the next DONE or ERROR.
            R.id.retryImageUpload -> {
                uploadProgress?.visibility = View.VISIBLE
                retryUploadImage?.visibility = View.GONE
                contentObserver?.submitCardAction(SubmitAction.RETRY, infoBlock?.id ?: -1)
            }
        }
    }

    /**
     * Clears the image locally. isSuccessUploadStatus keeps its value, but the null imageURL alone
     * makes retrieveValidAnswer return an invalid answer.
     */
    private fun skipUploadImage() {
        cameraAction?.visibility = View.VISIBLE
        galleryAction?.visibility = View.VISIBLE

        photoContainer?.visibility = View.GONE
        // A resource id of 0 clears the drawable shown in the preview.
        photoPreview?.setImageResource(0)

        imageURL = null
    }

    /**
     * The returned list always holds exactly one answer, valid or not.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val answers = ArrayList<ContentBlockAnswer>()
        answers.add(retrieveValidAnswer())

        return answers
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // All three conditions must hold. For example, a photo that has been chosen but whose
        // upload has not yet reported DONE produces the second branch, which also leaves out the
        // uuid.
        return if (!valueUID.isNullOrEmpty() && !imageURL.isNullOrEmpty() && isSuccessUploadStatus)
            ContentBlockAnswer(
                    card_block_id = infoBlock?.id,
                    card_block_uuid = infoBlock?.uuid,
                    value = imageURL,
                    payload = Payload(userComment))
        else ContentBlockAnswer(
                card_block_id = infoBlock?.id,
                value = imageURL,
                payload = Payload(userComment),
                isValid = false)
    }

    /**
     * Opens a comment dialog filled with the existing comment. Its OK button rejects empty text
     * with an error, and otherwise stores the text, copies it into commentField and closes.
     */
    private fun showEditDialog() {
        val cView = LayoutInflater.from(context).inflate(R.layout.dialog_card_input, null)

        if (!userComment.isNullOrEmpty()) {
            cView.findViewById<EditText>(R.id.comment)?.let{ Sydalio.setText(it, userComment)}
        }

        cView.findViewById<EditText>(R.id.comment)?.imeOptions = EditorInfo.IME_ACTION_DONE

        // Declared before the click listener, and assigned further down, so that the listener can
        // dismiss the dialog once it exists.
        var dialogComment: AlertDialog? = null

        cView.findViewById<View>(R.id.okButtonFab)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val textInputLayout = cView.findViewById<TextInputLayout>(R.id.commentInputLayout)
                val comment = cView.findViewById<EditText>(R.id.comment)

                comment?.let {
                    if (it.text.isNullOrEmpty()) {
                        textInputLayout?.error = Sydalio.getString(R.string.feed_no_comment_alert, "")
                        it.requestFocus()
                        // Returns from onClick early, keeping the dialog open with the error shown
                        // until the user enters text.
                        return
                    } else {
                        userComment = it.text.toString()
                        context.hideKeyBoard(comment)

                        commentField?.let { Sydalio.setText(it, userComment) }
                    }
                }
                dialogComment?.dismiss()
            }
        })

        // Used below as the window's y offset from the top edge, because the gravity is set to
        // TOP.
        val bottomMargin =
                context.resources.getDimension(R.dimen.bottom_navigation_min_width).toInt()
        dialogComment = AlertDialog.Builder(context).setView(cView).create()
        dialogComment.setOnShowListener { }
        dialogComment.setOnCancelListener { context.hideKeyBoard() }
        val window = dialogComment.window
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.TOP)
            val wlp = window.attributes
            wlp.y = bottomMargin
            window.attributes = wlp
        }
        dialogComment.show()
        // The keyboard is requested after show so the dialog's input is already on screen;
        // cancelling the dialog hides it again through the cancel listener.
        context.showKeyBoard()
    }
}
