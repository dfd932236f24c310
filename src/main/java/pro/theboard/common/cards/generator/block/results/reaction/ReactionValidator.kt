/*
 * Contract for building the reaction results view from statistics items and for returning a
 * message for an id.
 */
package pro.theboard.common.cards.generator.block.results.reaction

import android.view.View

import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

interface ReactionValidator {

    fun validate(id: Int): String

    /**
     * Defaults give INSTANT status and no click listener.
     */
    fun buildLayout(items: List<ItemStatistic>,
                    status: CardStatisticStatus = CardStatisticStatus.INSTANT,
                    clickListener: View.OnClickListener? = null): View

}
