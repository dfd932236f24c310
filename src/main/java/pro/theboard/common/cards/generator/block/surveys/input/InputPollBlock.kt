/*
 * Renders a survey free-text input block and gathers its answer. generate needs layCreator and
 * infoBlock set first, normally through createBlock; it inflates the layout that layCreator picks
 * for the block's type, and bindView fills in the title, description, hint and character counter
 * and wires up the listeners. Tapping the input field opens a dialog editor. Text confirmed there
 * is kept in value and shown in the field, whose watcher updates the counter and enables the
 * submit button. Tapping submit tells contentObserver, and build returns the field's current text
 * as a single answer.
 */
package pro.theboard.common.cards.generator.block.surveys.input

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.button.MaterialButton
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
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.utils.extensions.hideKeyBoard
import com.lapioworks.cards.R as CardsR
import pro.theboard.hyvinka.R as AppR

/**
 * Serves as the click listener for both the input field and the submit button, and onClick tells
 * them apart by view id.
 */
class InputPollBlock(private val context: Context)
    : ContentInfoBlock,
    View.OnClickListener {

    var contentObserver: ContentObserver? = null

    var layCreator: LayoutCreator? = null

    var infoBlock: InputBlock? = null

    /**
     * These view references are replaced on every bindView, so they point at the most recently
     * generated view.
     */
    private var characterCounter: TextView? = null

    private var inputField: TextView? = null

    /**
     * Text last confirmed in the edit dialog. It is cleared on each bind and prefilled into the
     * dialog when it is opened again.
     */
    private var value: String = ""

    private var submitBtn: MaterialButton? = null

    override fun generate(): View? {
        // When the block is not configured, an empty placeholder View is returned, so callers
        // never get null from this branch.
        return if (layCreator != null && infoBlock != null) {
            val resource = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            val view = LayoutInflater.from(context).inflate(resource, null)
            bindView(view)
        } else {
            View(context)
        }
    }

    private fun bindView(view: View?): View? {
        view ?: return null
        value = ""
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.title)?.let {
                Sydalio.setText(it, infoBlock?.title)
            }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView>(AppR.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(AppR.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView>(AppR.id.description)?.let {
                Sydalio.setText(it, infoBlock?.description)
            }
        }
        // fall back to 250 characters when the block has no data
        val data = infoBlock?.data
        val maxChars = data?.max_chars ?: 250

        inputField = view.findViewById(CardsR.id.inputField)
        characterCounter = view.findViewById(CardsR.id.characterCounter)
        characterCounter?.let {
            Sydalio.setText(it, "0/$maxChars")
        }
        // Layouts without an inputField view fall back to inputDescriptionField, and the same
        // listeners are attached to whichever one is found.
        if (inputField == null) inputField = view.findViewById(CardsR.id.inputDescriptionField)
        // A hint is applied only when the data carries a non-empty one, so the layout's own hint
        // stays otherwise.
        if (infoBlock?.data != null && !infoBlock?.data?.hint.isNullOrEmpty()) {
            inputField?.let { Sydalio.setHint(it, infoBlock?.data?.hint) }
        }
        // The watcher keeps the maxChars value computed at bind time for its counter text. The
        // field itself does not limit length; the limit is enforced only in the dialog.
        inputField?.addTextChangedListener(addTextWatcher(maxChars))
        inputField?.setOnClickListener(this)

        submitBtn = view.findViewById(CardsR.id.controlAction)
        submitBtn?.setOnClickListener(this)
        // Submit starts disabled and becomes enabled only once the field holds text.
        submitBtn?.isEnabled = false
        return view
    }

    private fun addTextWatcher(maxLength: Int): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = Unit

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The button is enabled exactly while the text is non-empty; typing "abc" with a 250
            // limit shows "3/250".
            submitBtn?.isEnabled = !s.isNullOrEmpty()
            val value = s?.length?.toString() ?: "0"
            characterCounter?.let {
                Sydalio.setText(it, "$value/$maxLength")
            }
        }
    }


    /**
     * Actions from the card are ignored by this block.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf(retrieveValidAnswer())
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // With an empty field the answer carries only the block id and a false flag. Otherwise it
        // carries the id, the uuid and the field's displayed (trimmed) text rather than value
        // itself.
        return if (inputField?.text.isNullOrEmpty()) {
            ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
        } else {
            ContentBlockAnswer(
                infoBlock?.id, infoBlock?.uuid,
                value = inputField!!.text.toString()
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            CardsR.id.inputField -> showEditDialog()
            // Submit is forwarded to the observer as a click; this block does not validate the
            // text itself.
            CardsR.id.controlAction -> contentObserver?.submitCardAction(SubmitAction.CLICK)
        }
    }

    private fun showEditDialog() {
        val data = infoBlock?.data
        val maxChars = data?.max_chars ?: 250

        val cView = LayoutInflater.from(context)
            .inflate(CardsR.layout.dialog_card_input, null)

        val comentField = cView?.findViewById<TextInputEditText>(CardsR.id.comment)
        val characterCounter = cView?.findViewById<TextView>(CardsR.id.characterCounter)
        characterCounter?.let {
            Sydalio.setText(it, "0/$maxChars")
        }
        comentField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s?.length?.toString() ?: "0"
                characterCounter?.let {
                    Sydalio.setText(it, "$value/$maxChars")
                }
            }
        })
        // LengthFilter stops the dialog text at maxChars, for example 250 characters when the data
        // has no limit.
        comentField?.filters = arrayOf(InputFilter.LengthFilter(maxChars))
        comentField?.let { Sydalio.setHint(it, infoBlock?.data?.hint) }
        // A previous answer is prefilled, with the cursor placed after its last character.
        if (value.isNotEmpty()) {
            comentField?.let { Sydalio.setText(it, value) }
            comentField?.let { it.setSelection(value.length) }
        }
        val dialog =
            AlertDialog.Builder(context)
                .setView(cView)
                .setPositiveButton(
                    Sydalio.getString(CardsR.string.button_answer, "")
                ) { _, _ ->
                    context.hideKeyBoard(comentField)
                    val comment =
                        cView.findViewById<TextInputEditText>(CardsR.id.comment)?.text?.toString() ?: ""
                    // Confirming an empty dialog keeps the earlier value. In both cases the field
                    // then shows value with surrounding whitespace trimmed.
                    if (comment.isNotEmpty()) value = comment
                    inputField?.let { Sydalio.setText(it, value.trim()) }
                }
                .setNegativeButton(
                    Sydalio.getString(CardsR.string.cancel, ""),
                    DialogInterface.OnClickListener { dialog, _ ->
                        context.hideKeyBoard(comentField)

                        dialog.dismiss() // cancel
                    }
                )
                .create()
        // Hides the keyboard however the dialog closes, including a back press or an outside tap,
        // which skip both button handlers.
        dialog.setOnDismissListener {
            context.hideKeyBoard()
        }
        // With TOP gravity, this dimension becomes the window's y offset from the top of the
        // screen.
        val displayHeight = context.resources.getDimension(CardsR.dimen.bottom_navigation_min_width).toInt()

        dialog.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.TOP)
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // allow the dialog to take focus and show the keyboard
            it.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            val params = it.attributes
            // set the new position of the window
            params.y = displayHeight
            // apply the changes to the window
            it.attributes = params
        }
        dialog.show()
        // Focus is requested and the keyboard is forced open only after show, once the dialog
        // window exists.
        comentField?.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
}
