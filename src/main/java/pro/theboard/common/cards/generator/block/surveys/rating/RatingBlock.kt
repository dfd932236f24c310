/*
 * Shows a rating survey block, records the option the user picks and reports it as an answer.
 * generate() inflates a layout through layCreator and fills in the title, the description and a
 * row of rating items. A lazily chosen inflater builds that row, and taps on it come back to
 * onClick. A tap stores the chosen value. A low rating opens a comment dialog; otherwise a
 * non-empty value triggers submitCardAction. build() later turns the stored value and any comment
 * into a single ContentBlockAnswer.
 */
package pro.theboard.common.cards.generator.block.surveys.rating

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.rating.DataContent
import pro.theboard.network.data.models.cards.content.rating.RatingBlock as RatingInfoBlock
import pro.theboard.utils.extensions.hideKeyBoard

class RatingBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * layCreator, infoBlock and contentObserver are normally set together through createBlock;
     * generate() falls back to a blank View while either of the first two is null.
     */
    var layCreator: LayoutCreator? = null
    var infoBlock : RatingInfoBlock? = null
    var contentObserver: ContentObserver? = null
    /**
     * Filled only by the dialog's answer button and sent as the Payload of the answer; it stays
     * empty when no comment was asked for.
     */
    private var userComment : String = ""

    /**
     * infoBlock must hold DataContent before the first read, or the cast fails. The template is
     * chosen once, and unknown templates fall back to numbers. Because the value is lazy, changing
     * infoBlock later does not change this inflater.
     */
    private val blockValidator : RatingValidator by lazy {
        when((infoBlock?.data as DataContent).iconTemplate){
            "stars"-> {
                StarItemInflator(context)
            }
            "smiles"-> {
                FaceItemInflater(context)
            }
            "numbers"-> {
                NumberItemInflator(context)
            }
            else -> {
                NumberItemInflator(context)
            }
        }
    }

    /**
     * The last chosen rating; null means nothing is chosen, and build() then returns an empty
     * answer.
     */
    private var valueUID : RatingValue? = null

    override fun onClick(v: View) {
        // The inflater maps the clicked view id to its RatingValue, and the code below assumes
        // that value is not null.
        valueUID = blockValidator.validate(v.id)
        // ratings below the threshold ask for a comment first
        if(infoBlock?.data != null && infoBlock!!.data!!.show_comments_less_than > (valueUID!!.position + 1)){
            showSubmitDialog()
        }else{
            if(valueUID!!.value.isNotEmpty()){
                // The id falls back to -1 when there is no infoBlock.
                contentObserver?.submitCardAction(id = infoBlock?.id ?: -1)
            }
        }
    }

    private fun showSubmitDialog() {
        // A second inflater receives the current pick, so the dialog's rating row is built
        // separately from the row on the card.
        val dialogBlockValidator : RatingValidator by lazy {
            when((infoBlock?.data as DataContent).iconTemplate){
                "stars"-> {
                    StarItemInflator(context, valueUID)
                }
                "smiles"-> {
                    FaceItemInflater(context, valueUID)
                }
                "numbers"-> {
                    NumberItemInflator(context, valueUID)
                }
                else -> {
                    NumberItemInflator(context, valueUID)
                }
            }
        }
        val inflater = LayoutInflater.from(context)
        @SuppressLint("InflateParams")//no parent is fine for a dialog view
        val customView = inflater.inflate(R.layout.card_rating_submit_dialog, null)

        // The limit is 250 when data or comment_max_chars is missing.
        val maxLength = infoBlock?.data?.comment_max_chars?:250
        val comment = customView?.findViewById<TextInputEditText>(R.id.comment)

        val charView = customView?.findViewById<TextView>(R.id.characterCounter)
        "0/$maxLength".apply {
            charView?.let { Sydalio.setText(it, this) }
        }
        comment?.apply {
            Sydalio.setHint(this, Sydalio.getString(R.string.main_card_new_card_comment_hint, "")+":")
            // This replaces any filters the field already had with a single length cap.
            val filterArray = arrayOfNulls<InputFilter>(1)
            filterArray[0] = InputFilter.LengthFilter(maxLength)
            filters = filterArray
        }
        comment?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The counter follows each edit; for example, 12 typed characters show "12/250".
                val length = s?.let {
                    it.length.toString()
                } ?: "0"
                length.apply {
                    charView?.let { Sydalio.setText(it, "$this/$maxLength") }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })
        // null is passed instead of this block, so taps in the dialog's row never reach onClick.
        val tempContent = dialogBlockValidator.buildLayout(infoBlock!!.itemsContent, null)
        customView?.findViewById<ViewGroup>(R.id.ratingContaqiner)?.addView(tempContent)
        if(infoBlock?.data != null){
            // When comment_max_chars is present, the field's filters are set again to that value.
            infoBlock?.data?.comment_max_chars?.let {
                customView?.findViewById<EditText>(R.id.comment)?.filters =
                    arrayOf(InputFilter.LengthFilter(infoBlock!!.data!!.comment_max_chars))
            }
        }
        // The dialog cannot be cancelled, so it closes only through a button. The answer button
        // keeps the comment and submits. Cancel clears the pick and resets the card's row, so
        // build() then yields an empty answer.
        val dialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(Sydalio.getString(R.string.card_popup_comment_whats_wrong_title, ""))
            .setCancelable(false)
            .setView(customView)
            .setPositiveButton(Sydalio.getString(R.string.button_answer, "")
            ) { _, _ ->
                context.hideKeyBoard(comment)
                // The comment is read before submitCardAction, so build() called during that
                // submit already sees it.
                userComment = customView.findViewById<TextInputEditText>(R.id.comment)?.text?.toString().orEmpty()
                contentObserver?.submitCardAction()
            }
            .setNegativeButton(Sydalio.getString(R.string.cancel, "")
            ) { dialogInterface, _ ->
                context.hideKeyBoard(comment)
                // Clearing the pick here makes retrieveValidAnswer take its empty branch.
                valueUID = null
                blockValidator.reset()
                dialogInterface.dismiss()
            }
            .create()

        // The keyboard is hidden on every dismissal path, including dismissals the buttons do not
        // cover.
        dialog.setOnDismissListener {
            context.hideKeyBoard(comment)
        }
        dialog.setOnShowListener {
            // Both buttons get the accent colour once the dialog is shown.
            val keyColor = ContextCompat.getColor(context, R.color.colorAccent)
            (it as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(keyColor)
            it.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(keyColor)
        }

        // This dimension is used as the dialog's vertical offset from the top of the screen.
        val bottomPadding =
            context.resources.getDimension(R.dimen.bottom_navigation_min_width).toInt()

        val window = dialog.window
        window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // With TOP gravity, lp.y moves the window down from the top edge by bottomPadding.
            setGravity(Gravity.TOP)

            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // let the comment field take focus and show the keyboard
            clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )

            val lp = attributes
            lp.y = bottomPadding
            attributes = lp
        }
        dialog.show()
        // Focus is requested after show() so that SOFT_INPUT_STATE_VISIBLE can raise the keyboard
        // on the comment field.
        comment?.requestFocus()
    }

    override fun generate(): View? {
        return if(layCreator != null && infoBlock != null ){
            val inflater = LayoutInflater.from(context)
            // The layout resource depends on the info block's type.
            val intLayout = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            @SuppressLint("InflateParams")
            val tempView = inflater.inflate(intLayout, null)
            bindView(tempView)
        }else{
            View(context)
        }
    }

    /**
     * Title and description are hidden when null or empty. The rating row goes into
     * ratingContainer when the layout has one, and otherwise into the root view, which must then
     * be a ViewGroup.
     */
    private fun bindView(tempView: View?): View? {
        if(tempView != null){
            if(infoBlock?.title.isNullOrEmpty()){
                tempView.findViewById<TextView>(R.id.title)?.visibility = View.GONE
            }else{
                tempView.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                tempView.findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
            }

            if(infoBlock?.description.isNullOrEmpty()){
                tempView.findViewById<TextView>(R.id.description)?.visibility = View.GONE
            }else{
                tempView.findViewById<TextView>(R.id.description)?.visibility = View.VISIBLE
                tempView.findViewById<TextView>(R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
            }
            val ratingContainer = tempView.findViewById<ViewGroup>(R.id.ratingContainer)
            if(infoBlock?.items != null){
               // Passing this makes each item tap call onClick.
               val contentView = blockValidator.buildLayout(infoBlock!!.itemsContent, this)
               if(ratingContainer != null){
                  ratingContainer.addView(contentView)
               }else{
                  (tempView as ViewGroup).addView(contentView)
               }
            }
        }
        return tempView
    }

    /**
     * The result always has exactly one entry, even when nothing was chosen.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val builder = ArrayList<ContentBlockAnswer>()
        builder.add(retrieveValidAnswer())
        return builder
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // A valid answer carries the id, the uuid, the value, the one-based position as text
        // (position 0 gives "1") and the comment. Otherwise every field is null and the last flag
        // is false.
        val uuid = if(!valueUID?.value.isNullOrEmpty()){
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid,
                valueUID!!.value , ((valueUID!!.position) + 1).toString(),
                Payload(userComment))
        }else{
            ContentBlockAnswer(null, null, null, null, null, false)
        }
        return uuid
    }

    /**
     * This block handles no actions.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {

    }
}
