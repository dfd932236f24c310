/*
 * Extension that sets a SingleChoicePollBlock's block data, layout creator and observer in place,
 * then returns the same instance so generate can follow in a chain.
 */
@file:JvmName("SingleChoicePollBlockKt")

package pro.theboard.common.cards.generator.block.surveys.single

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.single.SingleBlock

fun SingleChoicePollBlock.createBlock(layCreator: LayoutCreator, infoBlock: SingleBlock, contentObserver: ContentObserver?): SingleChoicePollBlock {
    return this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver
    }
}
