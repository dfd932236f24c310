/*
 * Builds a single-choice poll view from a SingleBlock and turns the checked radio button into
 * answer objects. The caller sets infoBlock, layCreator and contentObserver, usually through
 * createBlock, and then calls generate, which inflates the layout chosen for the block's type.
 * bindView fills in the title and description, adds one radio button per item, and sets up a
 * length-limited comment field with a counter. Clicks on the buttons show or hide that field.
 * build reads radioGroup and commentField, which only bindView assigns, so it must run after
 * generate.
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
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.utils.extensions.hideKeyBoard

/**
 * The class is the click listener for every radio button and for controlAction, so onClick alone
 * decides the comment field's state.
 */
class SingleChoicePollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {
    /**
     * Shows typed length over the limit, such as "12/255"; it stays null until bindView finds it.
     */
    private var characterCounter : TextView? = null

    companion object {
        /**
         * View id given only to the last radio button when the custom option is on; onClick and
         * retrieveValidAnswer recognise the custom choice by this id.
         */
        private const val CUSTOM_ITEM_ID = 119
    }

    override fun generate(): View {
        return if(layCreator != null && infoBlock != null)
            // If layCreator or infoBlock is unset, a blank View comes back instead. The layout is
            // inflated with no parent, so the caller attaches it.
            bindView(LayoutInflater.from(context).inflate(layCreator!!.deliverLayoutResource(infoBlock!!.type),null)) as View
        else
            View(context)

    }

    private fun bindView(view: View?): View? {
        if (view == null) return null
        view?.findViewById<TextView>(R.id.optionTag)?.apply {
            // Appends a colon to whatever text the layout already gives optionTag.
            Sydalio.setText(this, "${text}:")
        }
        if(infoBlock?.title.isNullOrEmpty()){
            view?.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
        }else{
            view?.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(android.support.v4.R.id.title)?.apply {
                Sydalio.setText(this, infoBlock?.title)
            }
        }
        if(infoBlock?.description.isNullOrEmpty()){
            view?.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        }else{
            view?.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.apply {
                Sydalio.setText(this, infoBlock?.description)
            }
        }

        // Missing data or a missing flag counts as no custom option.
        val hasCustomOption = infoBlock?.data?.has_custom_option ?: false

        characterCounter = view?.findViewById<TextView>(R.id.characterCounter)
        commentField = view?.findViewById<TextInputEditText>(R.id.comment)

        // Falls back to 255 when the limit is absent; the same value feeds both the LengthFilter
        // and the counter's denominator.
        val customOptionMaxChars = infoBlock?.data?.custom_option_max_chars ?: 255

        characterCounter?.let { Sydalio.setText(it, "0/$customOptionMaxChars") }
        commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(customOptionMaxChars))
        commentField?.addTextChangedListener(object : TextWatcher {
            // Runs on every edit; typing "abc" under the default limit shows "3/255".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val elementLength = s?.length?.toString() ?: "0"
                characterCounter?.let { Sydalio.setText(it, "$elementLength/$customOptionMaxChars") }
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })
        // Unless its id equals CUSTOM_ITEM_ID, a click on controlAction takes onClick's hiding
        // branch.
        view?.findViewById<TextView>(R.id.controlAction)?.setOnClickListener(this)
        radioGroup = view?.findViewById<RadioGroup>(R.id.radioGroup)
        val padding = view?.resources?.getDimension(R.dimen.half_application_margin) ?: 0f
        // Counts from 1 so it can be compared with the list size; with 4 items, only the fourth
        // button gets CUSTOM_ITEM_ID.
        var itemPosition = 0
        infoBlock?.itemsContent?.forEach {
            itemPosition += 1
            val radioButton = RadioButton(view?.context)
            Sydalio.setText(radioButton, it.title)
            // The item uuid kept here becomes the selected option's value in the answer.
            radioButton.tag = it.uuid
            radioButton.setPadding(0, padding.toInt(), 0, padding.toInt())
            radioButton.setOnClickListener(this)
            // The last item becomes the free-text custom option
            if(hasCustomOption && itemPosition == infoBlock?.itemsContent?.size)
                radioButton.id = CUSTOM_ITEM_ID
            radioGroup?.addView(radioButton)
        }
        return view
    }

    var layCreator: LayoutCreator? = null
    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

    var contentObserver: ContentObserver? = null

    var infoBlock: SingleBlock? = null
    /**
     * Reads views created during generate; before that, radioGroup is null and only the fallback
     * answer is returned.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return retrieveValidAnswer()
    }

    private var commentField: TextInputEditText? = null
    private var radioGroup: RadioGroup? = null

    private fun retrieveValidAnswer(): ArrayList<ContentBlockAnswer> {
        val answerBlocks = arrayListOf<ContentBlockAnswer>()

        val customOption: String? = commentField?.text?.toString()
        radioGroup?.apply {
            (0 until childCount).forEach {
                val radioButton = getChildAt(it) as RadioButton
                if(radioButton.isChecked){
                    val answerBlock =
                            if(radioButton.id == CUSTOM_ITEM_ID){
                                // The custom option is chosen but no text was typed, so the field
                                // shows an error and the answer carries null values with a false
                                // flag.
                                if(customOption.isNullOrEmpty()){
                                    commentField?.error = "ALARM"
                                    ContentBlockAnswer(infoBlock?.id,
                                            null,
                                            null,
                                            null,
                                            null,
                                            false)
                                }
                                else{
                                    commentField?.error = null
                                    ContentBlockAnswer(infoBlock?.id,
                                            infoBlock?.uuid,
                                            radioButton.tag?.toString(),
                                            commentField?.text?.toString())
                                }
                            }else{
                                // A regular option clears any error left from an earlier empty
                                // custom attempt.
                                commentField?.error = null
                                ContentBlockAnswer(infoBlock?.id,
                                        infoBlock?.uuid,
                                        radioButton.tag?.toString(),
                                        null)
                            }
                    answerBlocks.add(answerBlock)
                }
            }
        }
        // Reached when nothing is checked or radioGroup is null; the caller still gets exactly one
        // entry, marked false.
        if(answerBlocks.isEmpty()){
            answerBlocks.add(ContentBlockAnswer(infoBlock?.id?:null,
                    null,
                    null,
                    null,
                    null,
                    false))
        }
        return answerBlocks
    }

    /**
     * Checking the custom button clears, shows and enables the comment field. Any other clicked
     * view hides and disables it. The keyboard is hidden in both cases.
     */
    override fun onClick(v: View) {
            if(v.id == CUSTOM_ITEM_ID ){
                if(v is RadioButton && v.isChecked){
                    // Clearing on every checked click also resets the counter to "0/limit" through
                    // the text watcher.
                    commentField?.let { Sydalio.setText(it, "") }
                    commentField?.visibility = View.VISIBLE
                    commentField?.isEnabled = true
                    characterCounter?.visibility = View.VISIBLE
                }
                context.hideKeyBoard(commentField)
            }else{
                characterCounter?.visibility = View.INVISIBLE
                commentField?.isEnabled = false
                commentField?.visibility = View.INVISIBLE
                context.hideKeyBoard(commentField)
            }

    }

}
