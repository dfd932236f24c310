/*
 * Builds a multiple-choice survey view from a MultiBlock. generate inflates the layout picked by
 * the LayoutCreator and adds one CheckBox per item, and build collects the checked items as
 * answers. infoBlock and layCreator must both be set, as createBlock does, before generate is
 * called; otherwise an empty View is returned and build gives only an invalid answer. Checkbox
 * clicks, comment edits and the control action report to the ContentObserver, and the first two
 * send ACTIVATE or DEACTIVATE as the content type. When the block has a custom option, its last
 * checkbox shows a length-limited comment field, and that text is sent with the item's answer.
 */
package pro.theboard.common.cards.generator.block.surveys.multi

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.utils.extensions.hideKeyBoard

class MultiChoiceBlock constructor(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    private var lay: View? = null
    var infoBlock: MultiBlock? = null
    var layCreator: LayoutCreator? = null
    /**
     * Filled by bindView. checkCheckboxContainer and retrieveValidAnswer walk its children, and
     * each child is expected to be a CheckBox added there.
     */
    private var checkboxContainer: ViewGroup? = null
    private var commentField: TextInputEditText? = null
    private var characterCounter: TextView? = null
    var contentObserver: ContentObserver? = null

    companion object {
        // Id given to the last checkbox when the block offers a free-text custom option
        private const val CUSTOM_ITEM_ID: Int = 119
    }

    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            // The layout resource is chosen from the block's type, so which layout gets inflated
            // depends on how the creator maps that type.
            val layout = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            // Inflated with a null parent, so the returned view is not attached anywhere until the
            // caller adds it.
            lay = LayoutInflater.from(context).inflate(layout, null)
            bindView(lay)
        } else
            View(context)
    }

    private fun bindView(view: View?): View? {
        if (view != null) {
            val tag = view.findViewById<TextView>(R.id.optionTag)
            tag?.run {
                // Appends a colon to the text the layout already gives the tag, so "Option"
                // becomes "Option:".
                Sydalio.setText(tag, "${tag.text}:")
            }

            // title
            if (infoBlock?.title.isNullOrEmpty()) {
                // A null or empty title hides the view with GONE, so it takes no space.
                view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.title)?.let {
                    Sydalio.setText(it, infoBlock?.title)
                }
            }

            // description
            if (infoBlock?.description.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.description)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.description)?.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.description)?.let {
                    Sydalio.setText(it, infoBlock?.description)
                }
            }

            val has_custom_option = infoBlock?.data?.has_custom_option ?: false
            characterCounter = view.findViewById(R.id.characterCounter)
            commentField = view.findViewById(R.id.comment)
            // The comment limit falls back to 250 when the data or its limit is missing. It sets
            // both the counter text and the input filter below.
            val customMaxCharAmount = infoBlock?.data?.custom_option_max_chars ?: 250
            characterCounter?.let {
                Sydalio.setText(
                    characterCounter!!,
                    "0/$customMaxCharAmount"
                )
            }
            // LengthFilter rejects input past the limit, so with the default the counter stops at
            // 250/250.
            commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(customMaxCharAmount))
            commentField?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Length of the current text. Typing "hello" shows 5/250.
                    val count = s?.let {
                        it.length.toString()
                    } ?: "0"
                    characterCounter?.let {
                        Sydalio.setText(
                            it,
                            "$count/$customMaxCharAmount"
                        )
                    }
                    // Whitespace-only text counts as empty. The choice is made from the comment
                    // text alone, without looking at which boxes are checked.
                    if (s?.trim().isNullOrBlank())
                        contentObserver?.submitCardAction(
                            SubmitAction.CLICK,
                            contentType = ContentBlockAction.DEACTIVATE.name
                        )
                    else
                        contentObserver?.submitCardAction(
                            SubmitAction.CLICK,
                            contentType = ContentBlockAction.ACTIVATE.name
                        )

                }

            })

            // The control action shares this click handler, and onClick tells it apart by its view
            // id.
            view.findViewById<TextView>(R.id.controlAction)?.setOnClickListener(this)
            checkboxContainer = view.findViewById(R.id.checkboxContainer)
            val margin = view.resources.getDimension(R.dimen.half_application_margin)
            // With a null or empty item list no checkboxes are added, so build returns only the
            // invalid answer.
            if (!infoBlock?.itemsContent.isNullOrEmpty()) {
                repeat(infoBlock!!.itemsContent.size) { index ->
                    val itemContent = infoBlock!!.itemsContent[index]
                    val checkBox = CheckBox(view.context)
                    Sydalio.setText(checkBox, itemContent.title)
                    checkBox.let {
                        // The uuid stored in the tag is read back in retrieveValidAnswer as the
                        // answer's item reference.
                        it.tag = itemContent.uuid
                        it.setPadding(0, margin.toInt(), 0, margin.toInt())
                        it.setOnClickListener(this)

                        // Only the last item gets the custom id, and only when has_custom_option
                        // is true. With three items, index 2 is the custom one.
                        if (has_custom_option && index + 1 == infoBlock!!.itemsContent.size)
                            it.id = CUSTOM_ITEM_ID
                    }
                    checkboxContainer?.addView(checkBox)
                }
            }
        }
        return view
    }

    /**
     * Dispatches by view id. The custom checkbox toggles the comment field, the control action
     * submits with no content type, and any other view re-checks the selection.
     */
    override fun onClick(v: View) {
        when (v.id) {
            CUSTOM_ITEM_ID -> {
                if (v is CheckBox && v.isChecked) {
                    // The text is cleared each time the box is checked, which fires onTextChanged
                    // and sends DEACTIVATE. A re-checked custom option therefore starts blank and
                    // stays deactivated until text is typed.
                    commentField?.let {
                        Sydalio.setText(
                            it,
                            ""
                        )
                    }
                    commentField?.visibility = View.VISIBLE
                    commentField?.isEnabled = true
                    characterCounter?.visibility = View.VISIBLE
                } else {
                    // INVISIBLE hides the field but keeps its space in the layout, unlike GONE.
                    commentField?.visibility = View.INVISIBLE
                    commentField?.isEnabled = false
                    characterCounter?.visibility = View.INVISIBLE
                }
                // Runs after the field update, so it sees the custom box's new state and the
                // cleared comment together.
                checkCheckboxContainer()
                context.hideKeyBoard(commentField)
            }
            R.id.controlAction -> contentObserver?.submitCardAction(SubmitAction.CLICK)
            else -> checkCheckboxContainer()
        }
    }

    /**
     * Sends ACTIVATE only when at least one box is checked and any checked custom box has a
     * non-blank comment. A regular box plus the custom box with a blank comment gives DEACTIVATE,
     * and no checked box also gives DEACTIVATE.
     */
    private fun checkCheckboxContainer() {
        val selected = mutableListOf<CheckBox>()
        checkboxContainer?.run {
            repeat(childCount) {
                val child = getChildAt(it) as CheckBox
                if (child.isChecked)
                    selected.add(child)
            }
        }
        if (selected.isNotEmpty()) {
            val validComment = selected.none { checkBox ->
                checkBox.id == CUSTOM_ITEM_ID && commentField?.text?.toString().isNullOrBlank()
            }
            if (validComment)
                contentObserver?.submitCardAction(
                    SubmitAction.CLICK,
                    contentType = ContentBlockAction.ACTIVATE.name
                )
            else
                contentObserver?.submitCardAction(
                    SubmitAction.CLICK,
                    contentType = ContentBlockAction.DEACTIVATE.name
                )

        } else
            contentObserver?.submitCardAction(
                SubmitAction.CLICK,
                contentType = ContentBlockAction.DEACTIVATE.name
            )

        context.hideKeyBoard(commentField)
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return retrieveValidAnswer()
    }

    private fun retrieveValidAnswer(): ArrayList<ContentBlockAnswer> {
        val answerBlocks = arrayListOf<ContentBlockAnswer>()

        checkboxContainer?.run {
            repeat(childCount) {
                val child = getChildAt(it) as CheckBox
                if (child.isChecked) {
                    // Only the custom checkbox carries comment text; every other checked item gets
                    // a null comment.
                    val comment = if (child.id == CUSTOM_ITEM_ID && commentField != null)
                        commentField?.text?.toString()
                    else null

                    answerBlocks.add(
                        ContentBlockAnswer(
                            infoBlock?.id,
                            infoBlock?.uuid,
                            child.tag?.toString(),
                            comment
                        )
                    )

                }
            }
        }
        // When nothing is checked, one answer with isValid = false is added, so the returned list
        // is never empty.
        if (answerBlocks.isEmpty())
            answerBlocks.add(ContentBlockAnswer(isValid = false))
        return answerBlocks
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {}
}
