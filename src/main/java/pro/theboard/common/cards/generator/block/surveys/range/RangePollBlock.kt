/*
 * Builds a poll's range block and turns the thumb position into an answer. bindView() copies the
 * block's range into progressStep, progressMin and unitsLabel. The seek bar listener reads these
 * to label the thumb, and retrieveValidAnswer() reads them to compute the value. The seek bar
 * counts whole steps from 0, and position p stands for p × step + min. infoBlock and layCreator
 * must be set before generate(), and the answer stays invalid until a drag on the thumb has ended.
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
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.Payload
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.utils.extensions.hideKeyBoard

/**
 * Poll version of [RangeBlock]: a stepped seek bar with an optional comment. It only records the
 * chosen value; unlike RangeBlock it never notifies the content observer, the poll's control
 * submits the card.
 */
class RangePollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {

    var infoBlock: pro.theboard.network.data.models.cards.content.range.RangeBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    private var seekBar: SeekBar? = null
    private var commentField: TextInputEditText? = null
    private var characterCounter: TextView? = null
    private var seekBarProgressLabel: TextView? = null

    /**
     * Set only when a touch on the thumb ends; progress changes alone, such as from code or keys,
     * leave it false.
     */
    private var hasUserInteraction = false
    private var unitsLabel: String = ""
    /**
     * Size of one seek bar step in the block's units. It stays 1 when there is no range data or
     * the step is not positive.
     */
    private var progressStep = 1
    /**
     * The value at progress 0; it stays 0 when there is no range data.
     */
    private var progressMin = 0

    override fun generate(): View? {
        layCreator?.let { reference ->
            infoBlock?.let { block ->
                val layoutId = reference.deliverLayoutResource(block.type)
                return bindView(LayoutInflater.from(context).inflate(layoutId, null))
            }
        }
        return View(context)
    }

    private fun bindView(view: View?): View? = view?.let {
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

        // A tap on this control only hides the keyboard opened for the comment; the block reports
        // nothing to the observer.
        view.findViewById<TextView>(com.lapioworks.cards.R.id.controlAction)?.setOnClickListener(this)

        seekBar = view.findViewById(com.lapioworks.cards.R.id.seekBar)
        commentField = view.findViewById(com.lapioworks.cards.R.id.comment)
        characterCounter = view.findViewById(com.lapioworks.cards.R.id.characterCounter)
        seekBarProgressLabel = view.findViewById(com.lapioworks.cards.R.id.seekBarProgressLabel)

        val range = infoBlock?.data
        // Without range data or a seek bar, the labels, the step, the minimum and the comment
        // setup are all skipped, so the comment field stays as the layout defines it.
        if (range != null && seekBar != null) {
            unitsLabel = range.unitsLabel ?: ""
            view.findViewById<TextView?>(com.lapioworks.cards.R.id.minLabel)?.let { Sydalio.setText(it, range.minLabel) }
            view.findViewById<TextView?>(com.lapioworks.cards.R.id.maxLabel)?.let { Sydalio.setText(it, range.maxLabel) }

            // A step of 0 would divide by zero: the seek bar then keeps the default step of 1.
            progressStep = if (range.step > 0) range.step else progressStep
            progressMin = range.min

            // The seek bar counts steps from the minimum value
            seekBar?.max = (range.max - range.min) / progressStep
            // With the max set above, min 0, max 10, step 2 gives positions 0 to 5. Integer
            // division drops any remainder: min 1, max 10, step 4 gives a max of 2, so only 1, 5
            // and 9 can be chosen. The label starts at the minimum, which matches progress 0.
            seekBarProgressLabel?.let { Sydalio.setText(it, "${range.min} $unitsLabel") }

            if (range.has_comment) {
                // This limit drives both the length filter and the counter's denominator, for
                // example "0/200" when the limit is 200.
                val max = range.comment_max_chars
                commentField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))
                commentField?.visibility = View.VISIBLE
                characterCounter?.visibility = View.VISIBLE
                characterCounter?.let { Sydalio.setText(it, "0/$max") }
                commentField?.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                        characterCounter?.let { Sydalio.setText(it, "${text?.length ?: 0}/$max") }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun afterTextChanged(s: Editable?) {}
                })
            } else {
                commentField?.visibility = View.GONE
                characterCounter?.visibility = View.GONE
            }
        }

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // For example, progress 3 with step 2 and min 10 shows "16 km" when the units
                // label is km. The label follows every progress change, not only changes made by
                // touch.
                seekBarProgressLabel?.let { Sydalio.setText(it, "${progress * progressStep + progressMin} $unitsLabel") }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Releasing the thumb marks the value as chosen.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                hasUserInteraction = true
            }
        })

        view
    }

    override fun onClick(view: View) {
        context.hideKeyBoard(commentField)
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {}

    override fun build(): ArrayList<ContentBlockAnswer> {
        // The list always holds exactly one answer.
        return arrayListOf(retrieveValidAnswer())
    }

    /**
     * Until the thumb has been moved, the answer keeps only the block id and the comment and is
     * marked invalid.
     */
    private fun retrieveValidAnswer(): ContentBlockAnswer {
        val comment = commentField?.text?.toString()
        val bar = seekBar
        // Without a seek bar, or before any drag has ended, the answer is invalid, so a thumb left
        // untouched at the minimum counts as no answer.
        return if (bar == null || !hasUserInteraction) {
            // The invalid answer still carries the comment, but it has no uuid and no value.
            ContentBlockAnswer(card_block_id = infoBlock?.id, payload = Payload(comment), isValid = false)
        } else {
            // The value is computed the same way as the label: progress 4, step 5, min 0 gives
            // "20".
            ContentBlockAnswer(
                    card_block_id = infoBlock?.id,
                    card_block_uuid = infoBlock?.uuid,
                    value = (bar.progress * progressStep + progressMin).toString(),
                    payload = Payload(comment)
            )
        }
    }
}
