/*
 * Builds the view of a free-text survey block and collects its answer. generate() inflates the
 * layout the creator picks for the block's type, and bindView() wires the field, its character
 * counter and the submit button. Tapping the field opens showEditDialog(), whose confirm button
 * writes the typed text back into the field. That text is what build() reads, and every change to
 * it passes through the field's watcher. infoBlock and layCreator must be set before generate(),
 * or an empty View comes back, and build() only finds a field after generate() has run.
 */
package pro.theboard.common.cards.generator.block.surveys.input

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.R
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.sydalio.android.Sydalio

import java.util.ArrayList

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.input.InputBlock as InputInfoBlock
import pro.theboard.utils.extensions.hideKeyBoard
import com.lapioworks.cards.R as CardsR
import pro.theboard.hyvinka.R as AppR

/**
 * Free-text survey block: the answer is typed in a dialog opened from the field. Text changes
 * report ACTIVATE or DEACTIVATE to the observer, and the submit button sends the card.
 */
class InputBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * Receives each text change as an ACTIVATE or DEACTIVATE content type, and the submit tap;
     * when it is null, both are skipped.
     */
    var contentObserver: ContentObserver? = null

    var layCreator: LayoutCreator? = null

    var infoBlock: InputInfoBlock? = null

    private var characterCounter: TextView? = null

    /**
     * The view whose text becomes the answer: inputField in the plain layout,
     * inputDescriptionField in the description layout.
     */
    private var inputField: TextView? = null

    /**
     * The last text confirmed in the edit dialog, kept untrimmed; it refills the dialog when it
     * opens again, but build() never reads it.
     */
    private var value: String = ""

    private var submitBtn: View? = null

    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            val resource = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            bindView(LayoutInflater.from(context).inflate(resource, null))
        } else {
            View(context)
        }
    }

    private fun bindView(view: View?): View? {
        view ?: return null
        // Clears the text kept from an earlier dialog, so a regenerated view opens an empty
        // dialog.
        value = ""
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView>(AppR.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(AppR.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView>(AppR.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
        }
        // Falls back to 250 characters when the block has no data.
        val maxChars = infoBlock?.data?.max_chars ?: 250

        inputField = view.findViewById(CardsR.id.inputField)
        characterCounter = view.findViewById(CardsR.id.characterCounter)
        characterCounter?.let { Sydalio.setText(it, "0/$maxChars") }
        // The description layout has inputDescriptionField in place of inputField.
        if (inputField == null) inputField = view.findViewById(CardsR.id.inputDescriptionField)
        // The field edited in place holds at most maxChars, as the dialog's field does.
        inputField?.filters = arrayOf(InputFilter.LengthFilter(maxChars))
        // The hint is set only when the block has one, so otherwise the layout's own hint stays.
        if (!infoBlock?.data?.hint.isNullOrEmpty()) {
            inputField?.let { Sydalio.setHint(it, infoBlock?.data?.hint) }
        }
        // One watcher handles both text typed in place and the text the dialog writes back, so the
        // counter, the button and the observer follow both.
        inputField?.addTextChangedListener(addTextWatcher(maxChars))
        inputField?.setOnClickListener(this)

        submitBtn = view.findViewById(CardsR.id.controlAction)
        submitBtn?.setOnClickListener(this)
        // Stays disabled until the field has text.
        submitBtn?.isEnabled = false
        return view
    }

    private fun addTextWatcher(maxLength: Int): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = Unit

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Blank means empty or whitespace only: typing three spaces shows "3/250" but keeps
            // the button disabled and reports DEACTIVATE.
            val hasText = !s.isNullOrBlank()
            submitBtn?.isEnabled = hasText
            characterCounter?.let { Sydalio.setText(it, "${s?.length ?: 0}/$maxLength") }
            // Every change is reported, not just a switch between empty and filled, so the
            // observer gets ACTIVATE again for each extra character.
            contentObserver?.submitCardAction(
                SubmitAction.CLICK,
                contentType = if (hasText) ContentBlockAction.ACTIVATE.name else ContentBlockAction.DEACTIVATE.name
            )
        }
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf(retrieveValidAnswer())
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // An empty field yields a single answer marked invalid.
        return if (inputField?.text.isNullOrBlank()) {
            ContentBlockAnswer(isValid = false)
        } else {
            // inputField cannot be null here, because a null field gives null text, which counts
            // as blank above. The answer carries the field's current text with the block's id and
            // uuid, so it holds the trimmed dialog text or whatever was typed in place.
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, value = inputField!!.text.toString())
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The description layout's inputDescriptionField is edited in place, with no dialog.
            CardsR.id.inputField -> showEditDialog()
            CardsR.id.controlAction -> contentObserver?.submitCardAction(SubmitAction.CLICK)
        }
    }

    private fun showEditDialog() {
        // Uses the same limit and 250 fallback as bindView, so the dialog and the field cap text
        // alike.
        val maxChars = infoBlock?.data?.max_chars ?: 250

        val cView = LayoutInflater.from(context).inflate(CardsR.layout.dialog_card_input, null)

        val commentField = cView?.findViewById<TextInputEditText>(CardsR.id.comment)
        val dialogCounter = cView?.findViewById<TextView>(CardsR.id.characterCounter)
        dialogCounter?.let { Sydalio.setText(it, "0/$maxChars") }
        commentField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dialogCounter?.let { Sydalio.setText(it, "${s?.length ?: 0}/$maxChars") }
            }
        })
        commentField?.filters = arrayOf(InputFilter.LengthFilter(maxChars))
        commentField?.let { Sydalio.setHint(it, infoBlock?.data?.hint) }
        // Reopening the dialog restores the last confirmed text with the cursor at its end.
        if (value.isNotEmpty()) {
            commentField?.let { Sydalio.setText(it, value) }
            commentField?.setSelection(value.length)
        }
        val dialog = AlertDialog.Builder(context)
            .setView(cView)
            .setPositiveButton(Sydalio.getString(CardsR.string.button_answer, "")) { _, _ ->
                context.hideKeyBoard(commentField)
                val comment = commentField?.text?.toString() ?: ""
                // An empty dialog text keeps the previous value.
                if (comment.isNotEmpty()) value = comment
                // value keeps the surrounding spaces while the field shows the text trimmed. For
                // example, confirming "  hi " stores "  hi ", shows "hi", and the field's watcher
                // then counts 2 characters.
                inputField?.let { Sydalio.setText(it, value.trim()) }
            }
            .setNegativeButton(Sydalio.getString(CardsR.string.cancel, ""),
                DialogInterface.OnClickListener { dialog, _ ->
                    context.hideKeyBoard(commentField)
                    dialog.dismiss()
                })
            .create()
        // Hides the keyboard on any dismissal, including the back key and taps outside, which the
        // two buttons do not handle.
        dialog.setOnDismissListener { context.hideKeyBoard() }
        // displayHeight comes from the bottom_navigation_min_width dimension and is used below as
        // the dialog's offset from the top edge, since the gravity is TOP.
        val displayHeight = context.resources.getDimension(CardsR.dimen.bottom_navigation_min_width).toInt()

        dialog.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.TOP)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // allow the dialog to take focus and show the keyboard
            it.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            val params = it.attributes
            params.y = displayHeight
            it.attributes = params
        }
        dialog.show()
        // Focus is requested after show(), once the field belongs to the dialog's window, and the
        // keyboard is then forced open.
        commentField?.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
}
