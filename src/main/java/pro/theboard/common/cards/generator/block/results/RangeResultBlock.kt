/*
 * Builds the read-only result view for a range card. generate inflates the layout that the layout
 * creator picks for the block's type, and bindView fills it from the RangeBlock and the current
 * status. The fields must be set before generate, usually through createBlock; if the creator or
 * the block is missing, generate returns an empty View instead. bindView shows exactly one of
 * three states, checked in order: pending results, the user's answer, or a hidden button and
 * header. The block collects no answers, so build returns an empty list and bindAction ignores
 * every action.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.R
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio

import java.text.SimpleDateFormat

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class RangeResultBlock(private val context: Context) : ContentInfoBlock {

    var layCreator: LayoutCreator? = null
    var infoBlock: RangeBlock? = null
    var contentObserver: ContentObserver? = null

    /**
     * Starts as NEVER and is usually replaced by createBlock from the extras; only PENDING changes
     * the rendering here.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER

    /**
     * Both fields are needed because the layout resource comes from the block type. Without them a
     * blank View(context) is returned, so callers always get a non-null view.
     */
    override fun generate(): View? = if (layCreator != null && infoBlock != null) {
        val resID = layCreator!!.deliverLayoutResource(infoBlock!!.type)
        // Inflates with a null parent, so the caller attaches the result to its container.
        LayoutInflater.from(context).inflate(resID, null).let {
            bindView(it)
        }
    } else View(context)

    private fun bindView(view: View?): View? {
        if (view == null) return null

        // The title is hidden when the block has no title or an empty one; otherwise it is shown
        // and set through Sydalio.
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }

        //hide description
        view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE

        // Each statistic item with a non-null answerUser overwrites this variable, so the last
        // such item wins. For items [A(answered), B, C(answered)] the result is C.
        var answerUser: ItemStatistic? = null
        infoBlock?.let { data ->

            data.itemsStatistic?.forEach {
                if (it.answerUser != null) answerUser = it
            }
        }

        val rangeData = infoBlock?.data

        // PENDING is checked first, so a pending card shows the availability date even when an
        // answer exists.
        if (status == CardStatisticStatus.PENDING) {
            //case when card in pending mode (answer sent, results not available yet)
            view.findViewById<View>(com.lapioworks.cards.R.id.bg2)?.visibility = View.VISIBLE
            view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE

            // The pattern expects a numeric zone offset such as +0300 after the seconds, and the
            // month and day names follow the current app locale.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
            view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {
                Sydalio.setText(it,
                        Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_title, "") + " " +
                                parser.parseToShortFormat(answerUser!!.available_at))
            }

        } else if (answerUser?.answerUser?.payload != null && rangeData != null) {
            //case when user has answered

            view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {
                // The text is the hint, a colon, the answered value and the units label. For value
                // 7 and units label "kg" it reads "<hint>: 7 kg".
                Sydalio.setText(it,
                        Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_card_my_answer_hint, "") + ": " +
                                answerUser!!.answerUser!!.value + " " + rangeData.unitsLabel)
            }
        } else {

            //hide all button and header
            view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.INVISIBLE
            // INVISIBLE keeps the space of the button and header in the layout, whereas GONE would
            // collapse it.
            view.findViewById<View>(com.lapioworks.cards.R.id.bg1)?.visibility = View.INVISIBLE

        }

        return view
    }

    /**
     * A result block has nothing to submit, so it contributes no answers.
     */
    override fun build(): ArrayList<ContentBlockAnswer> =
            ArrayList()


    override fun bindAction(action: BlockAction, payload: Bundle) {

    }
}
