/*
 * Builds an Android view for a multiple-choice poll block and turns the user's checked boxes into
 * answers. generate inflates the layout that layCreator picks for infoBlock's type. bindView then
 * fills in the title, the description, a length-limited comment field with a live counter, and one
 * checkbox per item. When the block allows it, the last checkbox becomes the custom option, and
 * onClick shows or hides the comment field as that box is toggled. build reads the checkboxes back
 * from checkboxContainer, so infoBlock and layCreator must be set and generate called before build
 * returns real answers.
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
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.utils.extensions.hideKeyBoard

/**
 * The view references are stored in bindView so that onClick and retrieveValidAnswer can reach the
 * comment field, the counter and the checkbox container later.
 */
class MultiChoicePollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    private var lay: View? = null
    private var commentField: TextInputEditText? = null
    private var checkboxContainer: ViewGroup? = null
    private var characterCounter: TextView? = null

    var contentObserver: ContentObserver? = null
    var infoBlock: MultiBlock? = null
    var layCreator: LayoutCreator? = null


    /**
     * If either dependency is unset, an empty View is returned, checkboxContainer stays null, and
     * build returns only the single fallback answer.
     */
    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            lay = LayoutInflater.from(context).inflate(layCreator?.deliverLayoutResource(infoBlock!!.type)!!, null)
            bindView(lay)
        } else {
            View(context)
        }
    }

    private fun bindView(view: View?): View? {
        if (view != null) {
            view.findViewById<TextView>(R.id.optionTag)?.let {
                Sydalio.setText(it, "${it.text}:")
            }

            // The title and description are hidden when null or empty, so a block without them
            // leaves no blank row.
            if (infoBlock?.title.isNullOrEmpty()) {
                view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
                view.findViewById<TextView>(android.support.v4.R.id.title)?.let {
                    Sydalio.setText(it, infoBlock?.title)
                }
            }

            if (infoBlock?.description.isNullOrEmpty()) {
                view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
            } else {
                view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
                view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let {
                    Sydalio.setText(it, infoBlock?.description)
                }
            }
            // Without data, no checkbox becomes the custom option and the comment limit defaults
            // to 250 characters.
            val hasCustomOp = infoBlock?.data?.has_custom_option ?: false
            characterCounter = view.findViewById(R.id.characterCounter)
            commentField = view.findViewById(R.id.comment)
            val customOptionMaxChar = infoBlock?.data?.custom_option_max_chars ?: 250

            characterCounter?.let {
                Sydalio.setText(it, "0/$customOptionMaxChar")
            }
            // The length filter and the counter use the same limit, so the counter never goes
            // past, for example, 250/250.
            commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(customOptionMaxChar))
            commentField?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Shows the full current text length, not the change, so typing "abc" gives
                    // 3/250.
                    val currentCount = if (s == null) "0" else s.length.toString()
                    characterCounter?.let {
                        Sydalio.setText(it, "$currentCount/$customOptionMaxChar")
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
            })

            checkboxContainer = view.findViewById(R.id.checkboxContainer)
            val margin = view.resources.getDimension(R.dimen.half_application_margin)

            if (!infoBlock?.itemsContent.isNullOrEmpty()) {
                // The index is needed, not just the items, because the last position decides which
                // box is the custom option.
                for (i in 0 until infoBlock!!.itemsContent.size) {
                    val itemsContent = infoBlock!!.itemsContent[i]
                    CheckBox(view.context).apply {
                        Sydalio.setText(this, itemsContent.title)
                        tag = itemsContent.uuid
                        setPadding(0, margin.toInt(), 0, margin.toInt())
                        setOnClickListener(this@MultiChoicePollBlock)
                        // the last option is the free-text one when the block allows a custom answer
                        if (hasCustomOp && (i + 1) == infoBlock!!.itemsContent.size) {
                            // This id is what onClick and retrieveValidAnswer compare against.
                            // With three items and a custom option allowed, only the third box
                            // gets it.
                            id = CUSTOM_ITEM_ID
                        }
                    }.also { c -> checkboxContainer?.addView(c) }
                }
            }
            return view
        } else return null
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return retrieveValidAnswer()
    }

    /**
     * Each checked box gives one answer made of the block id, the block uuid and the box's tag,
     * which is the item uuid. The custom box also carries the comment text.
     */
    private fun retrieveValidAnswer(): ArrayList<ContentBlockAnswer> {
        val answers = arrayListOf<ContentBlockAnswer>()
        checkboxContainer?.let { vGroup ->
            for (i in 0 until vGroup.childCount) {
                (vGroup.getChildAt(i) as CheckBox).run {
                    if (isChecked) {
                        val answer = if (id == CUSTOM_ITEM_ID) {
                            // A checked custom box with an empty comment flags the field and adds
                            // an answer with only the block id and a false flag, in place of the
                            // item.
                            if (commentField?.text.isNullOrEmpty()) {
                                commentField?.error = "ALARM"
                                ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
                            } else {
                                commentField?.error = null
                                ContentBlockAnswer(
                                    infoBlock?.id, infoBlock?.uuid,
                                    tag?.toString(), commentField?.text?.toString()
                                )
                            }
                        } else {
                            // Clears an error left on the comment field by an earlier build.
                            commentField?.error = null
                            ContentBlockAnswer(
                                infoBlock?.id, infoBlock?.uuid,
                                tag?.toString()
                            )
                        }
                        answers.add(answer )
                    }
                }
            }
        }
        // When nothing is checked, a single answer with only the block id and a false flag is
        // returned, so the result is never empty.
        if (answers.isEmpty()) answers.add(ContentBlockAnswer(infoBlock?.id, null, null, null, null, false))
        return answers
    }

    /**
     * Intentionally ignores all actions; this block reacts only to its own checkbox clicks.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    override fun onClick(v: View) {
        // Only the custom box reacts here. Checking it clears the comment, which also makes the
        // text watcher reset the counter to 0.
        if (v.id == CUSTOM_ITEM_ID) {
            if (v is CheckBox && v.isChecked) {
                commentField?.let {
                    Sydalio.setText(it, "")
                }
                commentField?.visibility = View.VISIBLE
                commentField?.isEnabled = true
                characterCounter?.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the field's space in the layout, so toggling does not shift the
                // surrounding views.
                commentField?.visibility = View.INVISIBLE
                commentField?.isEnabled = false
                characterCounter?.visibility = View.INVISIBLE
            }
            context.hideKeyBoard(commentField)
        }
    }

    companion object {
        private const val CUSTOM_ITEM_ID = 119
    }
}
