/*
 * Sets up a MultiChoiceResultBlock with its layout source, data block and observer, and returns
 * the same instance so creation and setup can be chained before generate.
 */
@file:JvmName("MultiChoiceResultBlockKt")

package pro.theboard.common.cards.generator.block.results.multi

import android.os.Bundle
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun MultiChoiceResultBlock.createBlock(layCreator: LayoutCreator, infoBlock: MultiBlock, contentObserver: ContentObserver?, extras: Bundle? = Bundle.EMPTY): MultiChoiceResultBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    extras?.let {
        // card_res_stats holds the ordinal of a CardStatisticStatus. Without the key, or with null
        // extras, status keeps its current value, and an index outside the enum's range throws.
        if (it.containsKey("card_res_stats")) {
            val statsIndex =  it.getInt("card_res_stats")
            status = CardStatisticStatus.values()[statsIndex]
        }
    }

    return this
}
