/*
 * Fills a VoteResultBlock in place with its vote data, layout creator and observer, and optionally
 * its statistic status from the extras, then returns the same instance so calls can be chained.
 */
package pro.theboard.common.cards.generator.block.results

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun VoteResultBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: VoteBlock,
    contentObserver: ContentObserver?,
    extras: Bundle? = Bundle.EMPTY
): VoteResultBlock {
    this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver
        if (extras != null) {
            if (extras.containsKey("card_res_stats")) {
                val value = extras.getInt("card_res_stats")
                // The stored int is used as an index into the enum's values, so it must be a valid
                // ordinal or this throws; without the key, status keeps its previous value.
                status = CardStatisticStatus.values()[value]
            }
        }
    }
    return this
}
