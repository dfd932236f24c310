/*
 * Builds and drives a range survey card block. generate inflates a layout that the layout creator
 * picks for the block type. bindView then fills in the title and description, maps the model's
 * min, max and step onto a SeekBar, and can show a length-limited comment field with a counter.
 * Finished drags and comment edits are reported to the content observer as activate or deactivate
 * actions. build reads the seek bar position back into a single answer, so infoBlock and
 * layCreator must be set before generate, and generate must run before build.
 */
package pro.theboard.common.cards.generator.block.surveys.range

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.R
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.sydalio.android.Sydalio

import java.util.ArrayList

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.common.cards.generator.block.ContentBlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.utils.extensions.hideKeyBoard

class RangeBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * Block model; while it or layCreator is null, generate yields an empty placeholder View and
     * the seek bar is never bound.
     */
    var infoBlock: pro.theboard.network.data.models.cards.content.range.RangeBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    private var seekBar: SeekBar? = null
    private var commentField: TextInputEditText? = null
    private var characterCounter: TextView? = null
    private var seekBarProgressLabel: TextView? = null

    /**
     * Set only when a drag ends; until then build reports the answer invalid even though the seek
     * bar already shows the minimum.
     */
    private var hasUserInteraction = false
    private var unitsLabel: String = ""
    private var progressStep = 1
    /**
     * Holds the range minimum, which is added back after a position is multiplied by the step.
     */
    private var progressMinMaxDif = 0

    override fun generate(): View? {
        layCreator?.let { reference ->
            infoBlock?.let { block ->
                val layoutId = reference.deliverLayoutResource(block.type)
                // Inflated with no parent, so the caller must attach the returned view.
                val infoView = LayoutInflater.from(context).inflate(layoutId, null)
                return bindView(infoView)
            }
        }
        // Fallback when the block is not configured; bindView is skipped, so a later build returns
        // an invalid answer.
        return View(context)
    }

    private fun bindView(view: View?): View? = view?.let { info ->
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView?>(R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView?>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
        }

        // Clicks on the control action go to onClick, which submits the card.
        view.findViewById<TextView>(com.lapioworks.cards.R.id.controlAction)?.setOnClickListener(this)

        seekBar = view.findViewById(com.lapioworks.cards.R.id.seekBar)
        commentField = view.findViewById(com.lapioworks.cards.R.id.comment)
        characterCounter = view.findViewById(com.lapioworks.cards.R.id.characterCounter)
        seekBarProgressLabel = view.findViewById(com.lapioworks.cards.R.id.seekBarProgressLabel)

        val content = infoBlock?.data
        content?.let { range ->
            if (seekBar != null) {

                unitsLabel = range.unitsLabel ?: ""
                view.findViewById<TextView?>(com.lapioworks.cards.R.id.minLabel)?.let { Sydalio.setText(it, range.minLabel) }
                view.findViewById<TextView?>(com.lapioworks.cards.R.id.maxLabel)?.let { Sydalio.setText(it, range.maxLabel) }

                // A step of 0 would divide by zero: the seek bar then keeps the default step of 1.
                progressStep = if (range.step > 0) range.step else progressStep
                progressMinMaxDif = range.min

                // The seek bar counts steps from the minimum value
                val progressMax = (range.max - range.min) / progressStep
                // Integer division drops any remainder: min 10, max 55 and step 10 give 45 / 10 =
                // 4, so the positions show 10, 20, 30, 40 and 50.
                seekBar?.max = progressMax
                // Shows the minimum before any move, because the change listener is only attached
                // further down.
                seekBarProgressLabel?.let { Sydalio.setText(it, "${range.min} $unitsLabel") }

                val hasComment = range.has_comment

                if (hasComment) {
                    //Max allowed characters
                    val maxComment = range.comment_max_chars
                    commentField?.filters = Array<InputFilter>(1, {
                        InputFilter.LengthFilter(maxComment)
                    })
                    commentField?.visibility = View.VISIBLE
                    characterCounter?.visibility = View.VISIBLE

                    // The 250 fallback applies only if infoBlock or its data is null; assigning
                    // filters replaces the whole array, so this filter supersedes the earlier one.
                    val max = infoBlock?.data?.comment_max_chars ?: 250
                    characterCounter?.let { Sydalio.setText(it, "0/$max") }
                    commentField?.filters = Array<InputFilter>(1, {
                        InputFilter.LengthFilter(max)
                    })
                    commentField?.addTextChangedListener(addTextWatcher(max))

                } else {
                    commentField?.visibility = View.GONE
                    characterCounter?.visibility = View.GONE
                }
            }

        }

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps a position back to a value: position 3 with step 5 and minimum 10 reads 3 *
                // 5 + 10 = 25.
                val progressLabel = progress * progressStep + progressMinMaxDif
                seekBarProgressLabel?.let { Sydalio.setText(it, "$progressLabel $unitsLabel") }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                hasUserInteraction = true
                // Each finished drag activates the block with the observer, whatever value was
                // chosen.
                contentObserver?.submitCardAction(SubmitAction.CLICK,
                        contentType = ContentBlockAction.ACTIVATE.name)
            }

        })

        view
    }

    private fun addTextWatcher(maxAllowed: Int) = object : TextWatcher {
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // The counter shows the current length over the limit, such as 12/250.
            val currentLength = text?.length?.toString() ?: "0"
            characterCounter?.let { Sydalio.setText(it, currentLength + "/" + maxAllowed) }
            val hasContentText = text != null && text.isNotEmpty()

            // Fires on every keystroke: non-empty text activates the block, and clearing the field
            // deactivates it.
            val contentTextAction = if (hasContentText) ContentBlockAction.ACTIVATE.name else ContentBlockAction.DEACTIVATE.name
            contentObserver?.submitCardAction(SubmitAction.CLICK,
                    contentType = contentTextAction)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Only the control action submits; any other view routed here hides the keyboard from the
     * comment field.
     */
    override fun onClick(view: View) {
        when (view.id) {
            com.lapioworks.cards.R.id.controlAction -> contentObserver?.submitCardAction(SubmitAction.CLICK)
            else -> context.hideKeyBoard(commentField)
        }
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {}

    /**
     * Always returns exactly one answer, valid or not.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val answers = ArrayList<ContentBlockAnswer>()
        answers.add(retrieveValidAnswer())
        return answers
    }


    private fun retrieveValidAnswer(): ContentBlockAnswer {
        val comment = commentField?.text?.toString()
        // With no bound seek bar, the elvis below returns an invalid answer that still carries the
        // comment; the seekBar@ label lets the early return yield from this lambda instead of
        // leaving the method.
        return seekBar?.let seekBar@ { progress ->

            if (!hasUserInteraction) return@seekBar ContentBlockAnswer(
                    isValid = false,
                    payload = Payload(comment)
            )

            // Same formula as the progress label, so the submitted value matches what the user
            // saw.
            val selectedPrice = (progress.progress * progressStep).plus(progressMinMaxDif)
            ContentBlockAnswer(
                    card_block_id = infoBlock?.id,
                    card_block_uuid = infoBlock?.uuid,
                    value = selectedPrice.toString(),
                    payload = Payload(comment)
            )
        } ?: ContentBlockAnswer(isValid = false, payload = Payload(comment))
    }

}
