/*
 * Sets the multi-choice data and, when the extras carry the key, the status ordinal on a
 * MultiChoiceControlBlock, then returns it for chaining. extras has no default here and may be
 * null, which leaves status unchanged.
 */
package pro.theboard.common.cards.generator.block.results.multi

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun MultiChoiceControlBlock.createBlock(
    infoBlock: MultiBlock,
    contentObserver: ContentObserver?,
    extras: Bundle?
): MultiChoiceControlBlock {
    this.apply {
        this.infoBlock = infoBlock
        if (extras != null) {
            if (extras.containsKey("card_res_stats")) {
                val value = extras.getInt("card_res_stats")
                status = CardStatisticStatus.values()[value]
            }
        }
    }
    return this
}
