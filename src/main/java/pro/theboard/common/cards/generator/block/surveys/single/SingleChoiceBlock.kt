/*
 * Builds and runs one single-choice survey block. generate inflates the layout that LayoutCreator
 * picks for the block's type, and bindView fills in the title, the description, one RadioButton
 * per item and, when the data allows it, a comment field tied to the last option. infoBlock,
 * layCreator and contentObserver must be set before generate runs, or only an empty View comes
 * back. Selections and typing reach contentObserver as CLICK actions tagged ACTIVATE or
 * DEACTIVATE. build later turns the checked button and the comment text into answers.
 */
package pro.theboard.common.cards.generator.block.surveys.single

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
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
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.utils.extensions.hideKeyBoard

class SingleChoiceBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    // GUI
    private var radioGroup: RadioGroup? = null
    /**
     * Free-text input for the custom option; onClick shows and enables it only while the custom
     * button is checked.
     */
    private var commentField: TextInputEditText? = null
    private var characterCounter: TextView? = null

    // DATA
    var infoBlock: SingleBlock? = null
    /**
     * Told whether the block may be submitted, through ACTIVATE or DEACTIVATE content types, and
     * told when the footer control is clicked.
     */
    var contentObserver: ContentObserver? = null

    // SERVICE
    var layCreator: LayoutCreator? = null

    override fun generate(): View? {
        // With either dependency missing, an empty View stands in for the block, so the caller
        // always gets something it can add.
        return if (layCreator == null || infoBlock == null) {
            View(context)
        } else {
            val layResId = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            // Inflated with a null root, so any layout params declared on the root of the resource
            // are not applied here.
            bindView(LayoutInflater.from(context).inflate(layResId, null))
        }
    }

    private fun bindView(view: View?): View? {
        return if (view == null) {
            null
        } else {
            // Label
            val optionTag = view.findViewById<TextView>(R.id.optionTag)
            if (optionTag != null) {
                // The colon is appended to whatever text the layout already gives the tag, so
                // every call to bindView adds one more.
                val tagText = "${optionTag.text}:"
                Sydalio.setText(optionTag, tagText)
            }

            // title & description
            if (infoBlock?.title.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.title)?.let {
                    Sydalio.setText(it, infoBlock?.title)
                }
            }
            if (infoBlock?.description.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.description)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.description)?.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.description)?.let {
                    Sydalio.setText(it, infoBlock?.description)
                }
            }

            // Reference
            val hasCustomOption = infoBlock?.data?.has_custom_option ?: false
            characterCounter = view.findViewById(R.id.characterCounter)
            commentField = view.findViewById(R.id.comment)
            // A null data object or a null limit both fall back to 255, so the counter starts at
            // "0/255".
            val maxChars = infoBlock?.data?.custom_option_max_chars
                ?: 255
            characterCounter?.let { it ->
                Sydalio.setText(it, "0/$maxChars")
            }
            // Input is capped at maxChars, so the counter can never read beyond, for example,
            // "255/255".
            commentField?.filters = arrayOf(InputFilter.LengthFilter(maxChars))
            commentField?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Whitespace-only text counts as empty: typing "  " shows "2/255" but sends
                // DEACTIVATE, while "ab" shows "2/255" and sends ACTIVATE.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val charCount = s?.run { length } ?: 0
                    characterCounter?.let {
                        Sydalio.setText(
                            it,
                            "$charCount/$maxChars"
                        )
                    }
                    if (s?.trim().isNullOrBlank()) {
                        contentObserver?.submitCardAction(
                            SubmitAction.CLICK,
                            contentType = ContentBlockAction.DEACTIVATE.name
                        )
                    } else {
                        contentObserver?.submitCardAction(
                            SubmitAction.CLICK,
                            contentType = ContentBlockAction.ACTIVATE.name
                        )
                    }
                }
            })

            // Footer control
            view.findViewById<TextView>(R.id.controlAction)?.setOnClickListener(this)

            radioGroup = view.findViewById(R.id.radioGroup)
            radioGroup?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // The custom option only activates submission once the comment already holds
                    // non-blank text; any other option activates it at once.
                    if (checkedId == CUSTOM_ITEM_ID) {
                        val comment = commentField?.text?.toString()
                        if (!comment.isNullOrBlank()) {
                            contentObserver?.submitCardAction(
                                SubmitAction.CLICK,
                                contentType = ContentBlockAction.ACTIVATE.name
                            )
                        }
                    } else {
                        contentObserver?.submitCardAction(
                            SubmitAction.CLICK,
                            contentType = ContentBlockAction.ACTIVATE.name
                        )
                    }
                }
            })
            val halfMargin =
                view.resources.getDimension(R.dimen.half_application_margin)
            // Buttons are added in item order and each is tagged with its item's uuid, which
            // retrieveValidAnswer sends back as the chosen item.
            infoBlock?.itemsContent?.takeIf { !it.isNullOrEmpty() }?.forEachIndexed { i, it ->
                val rBtn = RadioButton(view.context)
                Sydalio.setText(rBtn, it.title)
                rBtn.tag = it.uuid
                rBtn.setPadding(
                    0,
                    halfMargin.toInt(),
                    0,
                    halfMargin.toInt()
                )
                rBtn.setOnClickListener(this)
                // Only the last item gets the custom id: with 4 items, the button at index 3 does,
                // because 3 + 1 == 4.
                if (hasCustomOption) {
                    if (i + 1 == infoBlock!!.itemsContent!!.size) rBtn.setId(
                        CUSTOM_ITEM_ID
                    )
                }
                radioGroup?.addView(rBtn)
            }
            view
        }
    }

    companion object {
        // View id of the last radio button when the block offers a custom answer
        private const val CUSTOM_ITEM_ID = 119
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {}

    /**
     * The footer control and every radio button share this handler, which tells them apart by view
     * id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            CUSTOM_ITEM_ID -> {
                v.let {
                    if (it is RadioButton) {
                        // The comment field is reset and shown only when the click leaves the
                        // custom button checked.
                        if (it.isChecked) {
                            commentField?.let { comment ->
                                Sydalio.setText(
                                    comment,
                                    ""
                                )
                            }
                            commentField?.visibility = View.VISIBLE
                            commentField?.isEnabled = true
                            characterCounter?.visibility = View.VISIBLE
                        }
                    }
                }
                context.hideKeyBoard(commentField)
            }

            R.id.controlAction -> {
                // Sent without a content type, unlike the ACTIVATE and DEACTIVATE actions sent
                // from bindView.
                contentObserver?.submitCardAction(SubmitAction.CLICK)
            }

            else -> {
                // Picking any ordinary option hides and disables the comment field, so it stays
                // hidden until the custom option is chosen again.
                characterCounter?.visibility = View.INVISIBLE
                commentField?.isEnabled = false
                commentField?.visibility = View.INVISIBLE
                context.hideKeyBoard(commentField)
            }
        }
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return retrieveValidAnswer()
    }

    /**
     * Each checked child gives one answer carrying the block ids, the button's uuid tag and the
     * current comment text, and the comment is sent even for an ordinary option. Every child of
     * the group is cast to RadioButton, so the group must hold nothing else.
     */
    private fun retrieveValidAnswer(): ArrayList<ContentBlockAnswer> {
        val items = arrayListOf<ContentBlockAnswer>()
        val comment = commentField?.text?.toString()
        radioGroup?.let { group ->
            for (index in 0 until group.childCount) {
                val rb = group.getChildAt(index) as RadioButton
                if (rb.isChecked) {
                    val blockAnswer = ContentBlockAnswer(
                        card_block_id = infoBlock?.id,
                        card_block_uuid = infoBlock?.uuid,
                        card_block_item_uuid = rb.tag?.toString(),
                        value = comment
                    )
                    items.add(blockAnswer)
                }
            }
            // With nothing checked, a single answer marked invalid is returned instead. If the
            // group was never bound, the list stays empty.
            if (items.isEmpty()) {
                items.add(ContentBlockAnswer(isValid = false))
            }
        }
        return items
    }
}
