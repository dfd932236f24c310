/*
 * Shows a survey block where the user picks or takes a photo, previews it from a local file while
 * an upload runs, and can add an optional comment. generate() inflates the layout and bindView()
 * finds the views and attaches listeners. Picks, retries and removals are passed to
 * contentObserver as submitCardAction calls, and the results come back through bindAction(), which
 * updates imageURL, isSuccessUploadStatus and which views are visible. build() turns that state
 * into a single answer. infoBlock and layCreator must be set before generate(), or it returns an
 * empty View.
 */
package pro.theboard.common.cards.generator.block.surveys.upload

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.showKeyBoard

/**
 * Registers itself as the click listener for every pick, retry and remove control, so all of their
 * clicks reach onClick.
 */
class UploadBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * getId, bindAction, generate and the answer all read this model; while it is null the id is
     * -1 and no layout is inflated.
     */
    var infoBlock: pro.theboard.network.data.models.cards.content.upload.UploadBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    /**
     * Only a DONE action sets this to true, and SOURCE and ERROR reset it. It decides whether the
     * preview shows its progress bar and whether build's answer includes the block id and uuid.
     */
    private var isSuccessUploadStatus = false

    /**
     * Copied from the block's uuid in generate; the answer includes the id only when this is
     * non-empty.
     */
    private var valueUID: String? = ""
    /**
     * Holds a local file path, since uploadPhoto wraps it in a File. SOURCE and DONE set it and
     * the remove action clears it.
     */
    var imageURL: String? = null
    private var userComment: String? = null

    private var commentField: EditText? = null
    private var photoContainer: View? = null
    private var galleryAction: View? = null
    private var cameraAction: View? = null

    private var characterCounter: TextView? = null

    private var photoPreview: AppCompatImageView? = null

    private var retryUploadImage: View? = null
    private var uploadProgress: View? = null

    /**
     * Multiplying before dividing keeps integer precision: a 1001 px wide screen gives 2002 / 3 =
     * 667, not 2 * 333 = 666.
     */
    private val heightPreview by lazy { 2 * context.resources.displayMetrics.widthPixels / 3 }

    override fun getId(): Int {
        return infoBlock?.id ?: -1

    }

    override fun bindAction(action: BlockAction, payload: Bundle) {
        // Ignores actions meant for other blocks. Bundle.getInt returns 0 when the key is missing,
        // so such a payload matches only a block whose id is 0.
        if (payload.getInt("card_value_id") != infoBlock?.id) return
        infoBlock ?: return

        when (action) {
            BlockAction.ERROR -> {
                // A failure that carries no image source shows the retry control; a failure that
                // names a source hides nothing but the progress bar. Either way the status is false.
                isSuccessUploadStatus = false

                if (payload.getString("card_image_source").isNullOrEmpty()) {
                    retryUploadImage?.visibility = View.VISIBLE
                }

                uploadProgress?.visibility = View.GONE
            }
            // A newly picked image that is not uploaded yet; since the status is false, the
            // redrawn preview shows its progress bar.
            BlockAction.SOURCE -> {
                isSuccessUploadStatus = false
                imageURL = payload.getString("card_image_source")
                setupPreviewBox()
            }
            BlockAction.DONE -> {
                // The preview is not reloaded here; only the progress and retry controls are
                // hidden.
                isSuccessUploadStatus = true
                imageURL = payload.getString("card_image_source")

                retryUploadImage?.visibility = View.GONE
                uploadProgress?.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    override fun generate(): View {
        var view: View?
        if (layCreator != null && infoBlock != null) {
            // The layout resource is chosen from the block type. Inflating with a null parent
            // drops the root's XML layout params.
            val resource = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            view = LayoutInflater.from(context).inflate(resource, null)
            infoBlock?.let { block ->
                view?.id = block.id
                valueUID = block.uuid
            }
            view = bindView(view)
        } else {
            view = View(context)
        }

        // bindView returns its argument whenever that argument is non-null, so the assertion holds
        // on this path.
        return view!!
    }

    private fun bindView(view: View?): View? {
        if (view == null) {
            return view
        }

        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.let { text ->
                Sydalio.setText(text, infoBlock?.title)
            }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.let { text ->
                Sydalio.setText(text, infoBlock?.description)
            }
        }

        // A null data object counts as having no comment, so the comment field and counter are
        // hidden.
        if (infoBlock?.data?.has_comment == true) {
            commentField = view.findViewById(R.id.commentField)
            commentField?.visibility = View.VISIBLE

            // The length filter caps the comment at comment_max_chars. Two watchers follow: one
            // stores the text, the other updates the counter.
            commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(infoBlock!!.data!!.comment_max_chars))
            commentField?.addTextChangedListener(addTextWatcher())

            characterCounter = view.findViewById(R.id.characterCounter)

            // The 250 fallback applies only to the counter label. For example, with a limit of 140
            // the label starts at "0/140" and reads "12/140" after twelve characters.
            val commentMaxChars = infoBlock?.data?.comment_max_chars ?: 250
            characterCounter?.let { counter ->
                Sydalio.setText(counter, "0/".plus(commentMaxChars))
            }
            commentField?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val chars = (s?.length ?: 0).toString()
                    characterCounter?.let { counter ->
                        Sydalio.setText(counter, chars.plus("/").plus(commentMaxChars))
                    }
                }

            })
        } else {
            view.findViewById<View?>(R.id.commentField)?.visibility = View.GONE
            view.findViewById<View?>(R.id.characterCounter)?.visibility = View.GONE
        }

        galleryAction = view.findViewById(R.id.galleryAction)
        cameraAction = view.findViewById(R.id.cameraAction)

        retryUploadImage = view.findViewById(R.id.retryImageUpload)
        uploadProgress = view.findViewById(R.id.uploadProgressBar)

        photoContainer = view.findViewById(R.id.photoContainer)
        photoPreview = view.findViewById(pro.theboard.hyvinka.R.id.photoPreview)

        // Title and description text are set again here, whatever visibility the branches above
        // chose.
        view.findViewById<TextView?>(android.support.v4.R.id.title)?.let { text ->
            Sydalio.setText(text, infoBlock?.title)
        }
        view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.let { text ->
            Sydalio.setText(text, infoBlock?.description)
        }

        commentField?.setOnClickListener(this)

        view.findViewById<View?>(R.id.removePhotoAction)?.setOnClickListener(this)

        view.findViewById<View?>(R.id.quickGalleryAction)?.setOnClickListener(this)
        galleryAction?.setOnClickListener(this)

        cameraAction?.setOnClickListener(this)
        view.findViewById<View?>(R.id.quickCameraAction)?.setOnClickListener(this)

        retryUploadImage?.setOnClickListener(this)

        // Sets the preview container to the two-thirds-width height computed above.
        view.findViewById<View?>(R.id.photoContainer)?.layoutParams?.height = heightPreview

        // An imageURL set before generate() therefore appears as soon as the view is built.
        setupPreviewBox()

        return view
    }

    /**
     * Keeps userComment in step with every edit, so build sees the latest text; it stays null
     * until the user types.
     */
    private fun addTextWatcher() = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            userComment = s?.toString()
        }
    }

    private fun setupPreviewBox() {
        // Without an image, only the pick actions show; with one, they are hidden and the preview
        // takes their place, with its progress bar until the upload has finished.
        if (imageURL.isNullOrEmpty()) {
            galleryAction?.visibility = View.VISIBLE
            cameraAction?.visibility = View.VISIBLE

            photoContainer?.visibility = View.GONE
        } else {
            galleryAction?.visibility = View.GONE
            cameraAction?.visibility = View.GONE

            // Loads the local file into the preview; nothing is sent from here.
            uploadPhoto()

            photoContainer?.visibility = View.VISIBLE
            uploadProgress?.visibility = if (isSuccessUploadStatus) View.GONE else View.VISIBLE
        }
    }

    private fun uploadPhoto() {
        photoPreview?.let { target ->
            Picasso.get().load(Uri.fromFile(File(imageURL!!))).fit().centerCrop().into(target)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The block does not open the gallery or camera itself. It reports a CLICK with its
            // id, or -1 without a block, and the action name.
            R.id.quickGalleryAction, R.id.galleryAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.GALLERY.name)
            R.id.quickCameraAction, R.id.cameraAction -> contentObserver?.submitCardAction(SubmitAction.CLICK, infoBlock?.id ?: -1, ContentBlockAction.CAMERA.name)
            // Shows progress at once and hides retry, then waits for bindAction to deliver DONE or
            // ERROR.
            R.id.retryImageUpload -> {
                uploadProgress?.visibility = View.VISIBLE
                retryUploadImage?.visibility = View.GONE
                contentObserver?.submitCardAction(SubmitAction.RETRY, infoBlock?.id ?: -1)
            }
            R.id.removePhotoAction -> skipUploadImage()
        }
    }

    /**
     * Clears imageURL but leaves isSuccessUploadStatus unchanged. Because the answer requires a
     * non-empty imageURL, it then lacks the id and uuid. CLEAR is sent without a block id.
     */
    private fun skipUploadImage() {
        cameraAction?.visibility = View.VISIBLE
        galleryAction?.visibility = View.VISIBLE

        photoContainer?.visibility = View.GONE

        // Resource id 0 removes the current drawable from the preview.
        photoPreview?.setImageResource(0)

        imageURL = null
        contentObserver?.submitCardAction(SubmitAction.CLEAR)
    }

    /**
     * Always returns a list with exactly one answer.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val answers = ArrayList<ContentBlockAnswer>()
        answers.add(retrieveValidAnswer())
        return answers
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // For example, after SOURCE but before DONE the status is false, so the answer carries
        // only the comment and the path, with no id or uuid.
        return if (!valueUID.isNullOrEmpty() && !imageURL.isNullOrEmpty() && isSuccessUploadStatus) {
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, payload = Payload(userComment), value = imageURL)
        } else {
            ContentBlockAnswer(payload = Payload(userComment), value = imageURL)
        }
    }

    /**
     * Opens a dialog to edit the comment, prefilled with the current userComment when there is
     * one.
     */
    private fun showEditDialog() {
        var dialogComment : Dialog? = null

        val cView = LayoutInflater.from(context).inflate(R.layout.dialog_card_input, null)

        if (!userComment.isNullOrEmpty() && cView != null) {
            val text = cView.findViewById<EditText?>(R.id.comment)
            text?.let { text ->
                Sydalio.setText(text, userComment)
            }
        }

        cView?.findViewById<EditText?>(R.id.comment)?.setImeOptions(EditorInfo.IME_ACTION_DONE)

        cView?.findViewById<View?>(R.id.okButtonFab)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val inputLayout = cView.findViewById<TextInputLayout?>(R.id.commentInputLayout)
                val text = cView.findViewById<EditText?>(R.id.comment)
                if (text != null) {
                    // An empty entry shows an error on the input layout and keeps the dialog open.
                    if (text.text.isNullOrEmpty()) {
                        inputLayout?.error = Sydalio.getString(R.string.feed_no_comment_alert, "")
                        text.requestFocus()
                        return
                    }

                    // Copies the dialog text into userComment and into the inline field. Setting
                    // the field triggers its watchers, which store the text again and update the
                    // counter.
                    userComment = text.text!!.toString()
                    context.hideKeyBoard(text)

                    commentField?.let { field ->
                        Sydalio.setText(field, userComment)
                    }
                }

                dialogComment?.dismiss()
            }
        })

        dialogComment = AlertDialog.Builder(context)
                .setView(cView)
                .create()

        dialogComment?.setOnShowListener {
        }

        // Cancelling hides the keyboard; the OK path hides it for the text field before
        // dismissing.
        dialogComment?.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                context.hideKeyBoard()
            }
        })


        // This dimension serves as the dialog's vertical offset. With TOP gravity, lp.y moves the
        // window down by that many pixels.
        val minWidth = context.resources.getDimension(R.dimen.bottom_navigation_min_width).toInt()
        dialogComment?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.TOP)
            val lp = window.attributes
            lp.y = minWidth
            window.attributes = lp
        }

        dialogComment?.show()

        // The keyboard is requested only after the dialog has been shown.
        context.showKeyBoard()
    }
}
