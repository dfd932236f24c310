/*
 * Builds a rating row for a survey block and turns a tap into the block's answer. generate
 * inflates the layout the LayoutCreator picks for the block's type, and bindView fills in the
 * header and the row. Item taps reach onClick, which asks the validator for the chosen value and
 * may open a comment dialog. The choice and the comment stay in fields until build reads them into
 * a single ContentBlockAnswer. layCreator and infoBlock must be set before generate, or a blank
 * View comes back.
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
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.rating.RatingBlock as RatingInfoBlock
import pro.theboard.utils.extensions.hideKeyBoard

/**
 * Poll version of [RatingBlock]: records the chosen rating, and for a rating below the block's
 * threshold asks for a comment. Unlike RatingBlock it never notifies the content observer, the
 * poll's control submits the card.
 */
class RatingPollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    var layCreator: LayoutCreator? = null
    var infoBlock: RatingInfoBlock? = null
    var contentObserver: ContentObserver? = null
    /**
     * Comment typed in the dialog. It is cleared on every tap, so an old comment never goes with a
     * new rating.
     */
    private var userComment: String = ""

    /**
     * Created on first use, so infoBlock must already be set or the number style is used. The same
     * validator builds the row in bindView and resolves taps in onClick.
     */
    private val blockValidator: RatingValidator by lazy { createValidator(null) }

    /**
     * Last chosen rating; null until a tap, and null again after the dialog is cancelled.
     */
    private var valueUID: RatingValue? = null

    /**
     * The item style comes from the block's icons set; an unknown set falls back to numbers.
     */
    private fun createValidator(answer: RatingValue?): RatingValidator =
        when (infoBlock?.data?.iconTemplate) {
            "stars" -> StarItemInflator(context, answer)
            "smiles" -> FaceItemInflater(context, answer)
            else -> NumberItemInflator(context, answer)
        }

    override fun onClick(v: View) {
        val chosen = blockValidator.validate(v.id)
        valueUID = chosen
        userComment = ""
        // ratings below the threshold ask for a comment
        val threshold = infoBlock?.data?.show_comments_less_than ?: -1
        // position is 0-based. With threshold 3, ratings 1 and 2 open the dialog (3 > 1 and 3 >
        // 2), but rating 3 does not. A missing threshold is -1, which never exceeds a rating.
        if (chosen.value.isNotEmpty() && threshold > chosen.position + 1) {
            showCommentDialog(chosen)
        }
    }

    private fun showCommentDialog(chosen: RatingValue) {
        @SuppressLint("InflateParams")//no parent is fine for a dialog view
        val customView = LayoutInflater.from(context).inflate(R.layout.card_rating_submit_dialog, null)

        // 250 when the block sets no limit. The same number feeds the length filter and the
        // counter, which starts at 0/250.
        val maxLength = infoBlock?.data?.comment_max_chars ?: 250
        val comment = customView?.findViewById<TextInputEditText>(R.id.comment)
        val charView = customView?.findViewById<TextView>(R.id.characterCounter)
        charView?.let { Sydalio.setText(it, "0/$maxLength") }
        comment?.apply {
            Sydalio.setHint(this, Sydalio.getString(R.string.main_card_new_card_comment_hint, "") + ":")
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }
        comment?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every change. The length filter keeps the count at or below maxLength.
                charView?.let { Sydalio.setText(it, "${s?.length ?: 0}/$maxLength") }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        // A read-only copy of the row shows the chosen rating in the dialog.
        val ratingRow = createValidator(chosen).buildLayout(infoBlock!!.itemsContent, null)
        customView?.findViewById<ViewGroup>(R.id.ratingContaqiner)?.addView(ratingRow)

        // Not cancelable, so the dialog closes only through its two buttons, and each of them
        // hides the keyboard.
        val dialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(Sydalio.getString(R.string.card_popup_comment_whats_wrong_title, ""))
            .setCancelable(false)
            .setView(customView)
            .setPositiveButton(Sydalio.getString(R.string.button_answer, "")) { _, _ ->
                context.hideKeyBoard(comment)
                // Kept for build(), which sends it as the answer's Payload.
                userComment = comment?.text?.toString().orEmpty()
            }
            .setNegativeButton(Sydalio.getString(R.string.cancel, "")) { dialogInterface, _ ->
                context.hideKeyBoard(comment)
                // Cancelling clears the choice, so a later build() yields the empty answer.
                valueUID = null
                blockValidator.reset()
                dialogInterface.dismiss()
            }
            .create()

        dialog.setOnDismissListener { context.hideKeyBoard(comment) }
        // Colours are set on show because AlertDialog creates its buttons only then; getButton
        // returns null before that.
        dialog.setOnShowListener {
            val keyColor = ContextCompat.getColor(context, R.color.colorAccent)
            (it as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(keyColor)
            it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(keyColor)
        }

        // With TOP gravity, lp.y moves the dialog down from the top by this dimension.
        val topOffset = context.resources.getDimension(R.dimen.bottom_navigation_min_width).toInt()
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.TOP)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // let the comment field take focus and show the keyboard
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            val lp = attributes
            lp.y = topOffset
            attributes = lp
        }
        dialog.show()
        // Focus is requested after show, once the window exists, so the field gets the keyboard.
        comment?.requestFocus()
    }

    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            // The layout resource depends on the block's type through the LayoutCreator.
            val layout = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            @SuppressLint("InflateParams")
            val view = LayoutInflater.from(context).inflate(layout, null)
            bindView(view)
        } else {
            // A placeholder when either field is missing, so callers always receive a view.
            View(context)
        }
    }

    private fun bindView(view: View?): View? {
        view ?: return null
        // The title and the description are each hidden when null or empty.
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
        }
        // The row is added only when the block has items. It goes into ratingContainer if the
        // layout has one; otherwise it goes into the root, and the cast throws if the root is not
        // a ViewGroup.
        if (infoBlock?.items != null) {
            // Item taps arrive in onClick.
            val row = blockValidator.buildLayout(infoBlock!!.itemsContent, this)
            view.findViewById<ViewGroup>(R.id.ratingContainer)?.addView(row) ?: (view as ViewGroup).addView(row)
        }
        return view
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        // Always exactly one answer, valid or not. CardsPollsFragment's submitAnswers sends
        // nothing when none of a card's answers is valid.
        return arrayListOf(retrieveValidAnswer())
    }

    /**
     * The answer carries the item uuid and the 1-based rating (position 4 gives "5") with the
     * comment; with no choice it keeps only the block id and is marked invalid.
     */
    private fun retrieveValidAnswer(): ContentBlockAnswer {
        // Copied to a local because a var property cannot be smart-cast after a null check.
        val chosen = valueUID
        return if (chosen != null && chosen.value.isNotEmpty()) {
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, chosen.value, (chosen.position + 1).toString(),
                Payload(userComment))
        } else {
            ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
        }
    }

    /**
     * This block handles no actions.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }
}
