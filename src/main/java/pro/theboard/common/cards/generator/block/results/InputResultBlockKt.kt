/*
 * Configures an InputResultBlock in place and returns the same instance for chaining. It copies
 * the layout creator, block data and observer, and reads a status ordinal from the extras when one
 * is present.
 */
@file:JvmName("InputResultBlockKt")

package pro.theboard.common.cards.generator.block.results

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun InputResultBlock.createBlock(layCreator: LayoutCreator, infoBlock: InputBlock, contentObserver: ContentObserver?, extras: Bundle? = Bundle.EMPTY): InputResultBlock {

    return this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver

        if (extras != null && extras.containsKey("card_res_stats")) {
            val cardStatistic = extras.getInt("card_res_stats")
            // The stored int indexes the enum's declared constants, so 0 maps to the first one; an
            // out-of-range value throws.
            status = enumValues<CardStatisticStatus>()[cardStatistic]
        }
    }
}
