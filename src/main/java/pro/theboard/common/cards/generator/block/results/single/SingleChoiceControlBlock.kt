/*
 * Renders the pending-results strip for a single-choice card: generate inflates a layout and
 * bindView fills it from infoBlock and status, which must be set beforehand, as the createBlock
 * extension does. Only the PENDING status with a non-empty statistics list changes the view. It
 * then reveals a background and a button labelled with the results title and the short date of the
 * first statistic's available_at. The block only displays: actions are ignored and it yields no
 * answers.
 */
package pro.theboard.common.cards.generator.block.results.single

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
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class SingleChoiceControlBlock(
    private val context: Context
) : ContentInfoBlock {
    var infoBlock: SingleBlock? = null
    /**
     * Defaults to NEVER, in which case bindView returns the inflated layout untouched.
     */
    var status: CardStatisticStatus = CardStatisticStatus.NEVER

    override fun generate(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.card_multi_control_block_description, null)
        return bindView(view)
    }

    private fun bindView(view: View): View {
        val items = infoBlock?.itemsStatistic
        if (status == CardStatisticStatus.PENDING) {
            // This check guarantees at least one element when items!![0] is read below.
            if (items.isNullOrEmpty())
                return view

            view.findViewById<View>(R.id.bg1)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.resultButton)?.visibility = View.VISIBLE
            // Pattern the date extension uses to read available_at, expecting a numeric zone
            // offset such as +0300 after the seconds.
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent()
            )
            view.findViewById<MaterialButton>(R.id.resultButton)?.let {
                Sydalio.setText(
                    it,
                    Sydalio.getString(R.string.main_card_scene_results_title, "") + " " + dateFormat.parseToShortFormat(
                        items!![0].available_at
                    )
                )
            }

        }


        return view
    }


    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    /**
     * A fresh empty list on each call, so this block contributes no answers.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf()
    }
}
