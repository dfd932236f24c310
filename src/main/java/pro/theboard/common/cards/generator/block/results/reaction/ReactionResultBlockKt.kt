/*
 * Fills a ReactionResultBlock's fields and returns that same instance, so a call to generate can
 * follow directly. The status comes from the extras bundle as an enum ordinal.
 */
@file:JvmName("ReactionResultBlockKt")

package pro.theboard.common.cards.generator.block.results.reaction

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

/**
 * A null extras bundle, or one without the key, leaves status at its current value.
 */
internal fun ReactionResultBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: ReactionBlock,
        contentObserver: ContentObserver?,
        extras: Bundle? = Bundle.EMPTY
): ReactionResultBlock = this.apply {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    extras?.also {
        // The statistics status is passed as the ordinal of CardStatisticStatus
        if (it.containsKey("card_res_stats")) {
            val ord = it.getInt("card_res_stats")
            // The stored int must be a valid CardStatisticStatus ordinal; for example, 0 selects
            // the first declared constant.
            status = CardStatisticStatus.values()[ord]
        }
    }
}
