/*
 * Builds the fixed control area under a multi-choice card's results. generate always inflates the
 * same layout and passes it to bindView. bindView changes the view only when the status is PENDING
 * and the block has statistics; otherwise the view is returned as inflated. infoBlock and status
 * are expected to be set, normally by createBlock, before generate runs.
 */
package pro.theboard.common.cards.generator.block.results.multi

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.view.LayoutInflater
import android.view.View

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.text.SimpleDateFormat

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class MultiChoiceControlBlock(private val context: Context) : ContentInfoBlock {
    var infoBlock: MultiBlock? = null
    /**
     * Non-null and NEVER by default, so bindView leaves the layout untouched until a PENDING
     * ordinal arrives.
     */
    var status: CardStatisticStatus = CardStatisticStatus.NEVER

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }

    override fun generate(): View? {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.card_multi_control_block_description, null)
        return bindView(view)
    }

    private fun bindView(view: View?): View? {
        val items = infoBlock?.itemsStatistic
        // An empty or null list skips the branch, so items!![0] below always has an element to
        // read.
        if (status == CardStatisticStatus.PENDING && !items.isNullOrEmpty()) {
            view?.findViewById<View>(R.id.bg1)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.resultButton)?.visibility = View.VISIBLE
            // The result button text is the results-title string, a space, and the first item's
            // available_at run through parseToShortFormat with this pattern.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
            view?.findViewById<MaterialButton>(R.id.resultButton)?.apply {
                Sydalio.setText(
                    this,
                    "${Sydalio.getString(R.string.main_card_scene_results_title, "")} ${formatter.parseToShortFormat(items!![0].available_at)}"
                )
            }
        }
        return view
    }
}
