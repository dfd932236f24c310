/*
 * Renders a read-only result view for a text input block. It inflates the layout that the
 * LayoutCreator picks for the block type, shows or hides the title, hides the description, labels
 * the comment tag and fills the input field with the user's answer. Both infoBlock and layCreator
 * must be set before generate is called, normally through createBlock; otherwise generate returns
 * an empty View. The block contributes no answers and ignores actions.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.os.Bundle
import android.support.v4.R
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

class InputResultBlock(private val context: Context) : ContentInfoBlock {

    var infoBlock: InputBlock? = null
    var layCreator: LayoutCreator? = null
    /**
     * Starts as NEVER and is only replaced when createBlock finds a stored status in its extras.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER
    var contentObserver: ContentObserver? = null

    override fun generate() : View? {
        return layCreator?.let {
            infoBlock?.let {
                val layResId = layCreator!!.deliverLayoutResource(infoBlock!!.type)
                // A non-positive resource id means there is no layout for this block type, so a
                // blank View is returned in its place.
                if (layResId > 0) {
                    bindView(LayoutInflater.from(context).inflate(layResId, null))
                } else View(context)
            }
        } ?: View(context)
    }

    private fun bindView(v: View?): View? {

        v?.apply {
            when {
                infoBlock?.title.isNullOrEmpty() -> {
                    v.findViewById<TextView>(R.id.title)?.visibility = View.GONE
                }
                else -> {
                    v.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                    v.findViewById<TextView>(R.id.title)?.let {
                        Sydalio.setText(it, infoBlock?.title)
                    }
                }
            }
            v.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
            var answer: ItemStatistic? = null

            // If several items carry a user answer, the last one in the list is used.
            infoBlock?.itemsStatistic?.forEach {
                if (it.answerUser != null) {
                    answer = it
                }
            }

            val commentTv = v.findViewById<TextView>(com.lapioworks.cards.R.id.commentTag)
            commentTv?.let {
                // Appends a colon to the label text that comes from the layout; each generate
                // inflates a new view, so the colon appears once.
                Sydalio.setText(it, it.text.toString() + ":")
            }

            val inputData = infoBlock?.data
            val answerValue = answer?.answerUser?.value

            if (answerValue == null || inputData == null) {
                // INVISIBLE rather than GONE keeps the field's space in the layout when there is
                // no answer value or no input data.
                v.findViewById<TextView>(com.lapioworks.cards.R.id.inputField)?.visibility = View.INVISIBLE
            } else {
                v.findViewById<TextView>(com.lapioworks.cards.R.id.inputField)?.let {
                    Sydalio.setText(it, answer!!.answerUser!!.value.toString())
                }
            }

        }

        return v
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf()
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

}
