/*
 * Fills a SingleChoiceResultBlock's fields, which generate needs, and returns the same instance
 * for chaining.
 */
@file:JvmName("SingleChoiceResultBlockKt")

package pro.theboard.common.cards.generator.block.results.single

import android.os.Bundle
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun SingleChoiceResultBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: SingleBlock,
    contentObserver: ContentObserver?,
    extras: Bundle? = Bundle.EMPTY
): SingleChoiceResultBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    extras?.let {
        if (it.containsKey("card_res_stats")) {
            // The int is used as an ordinal, so it must index an existing CardStatisticStatus
            // constant or the lookup throws.
            status = enumValues<CardStatisticStatus>()[it.getInt("card_res_stats")]
        }
    }

    return this
}
