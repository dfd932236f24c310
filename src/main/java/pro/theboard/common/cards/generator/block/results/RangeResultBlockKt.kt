/*
 * Fills a RangeResultBlock's fields in one call and returns the same instance, so generate can
 * follow directly. The status is read from the extras when they carry it.
 */
@file:JvmName("RangeResultBlockKt")

package pro.theboard.common.cards.generator.block.results

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun RangeResultBlock.createBlock(layCreator: LayoutCreator,
                                 infoBlock: RangeBlock,
                                 contentObserver: ContentObserver?,
                                 extras: Bundle? = Bundle.EMPTY): RangeResultBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver

    // With null extras or no "card_res_stats" key, status keeps its current value (NEVER by
    // default).
    extras?.let {
        if (it.containsKey("card_res_stats")) {
            val ord = it.getInt("card_res_stats")
            // The stored int is an ordinal index into CardStatisticStatus.values(), so it must lie
            // between 0 and the number of constants minus 1.
            status = CardStatisticStatus.values()[ord]
        }
    }

    return this
}
