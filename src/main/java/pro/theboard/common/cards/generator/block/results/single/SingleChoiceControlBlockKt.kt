/*
 * Configures a SingleChoiceControlBlock from its data and an optional extras bundle, returning the
 * same instance so it can be chained after construction.
 */
@file:JvmName("SingleChoiceControlBlockKt")

package pro.theboard.common.cards.generator.block.results.single

import android.os.Bundle
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun SingleChoiceControlBlock.createBlock(
    infoBlock: SingleBlock,
    contentObserver: ContentObserver?,
    extras: Bundle?
): SingleChoiceControlBlock {
    this.infoBlock = infoBlock
    extras?.let {
        if (it.containsKey("card_res_stats")) {
            // The stored int is an ordinal into CardStatisticStatus declaration order, so it must
            // lie within the constant count or the lookup throws.
            status = enumValues<CardStatisticStatus>()[it.getInt("card_res_stats")]
        }
    }

    return this
}
