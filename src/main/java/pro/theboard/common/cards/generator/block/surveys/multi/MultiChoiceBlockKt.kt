/*
 * Sets a MultiChoiceBlock's layout creator, data block and observer in one call and returns the
 * same instance, so generate can be chained after it.
 */
@file:JvmName("MultiChoiceBlockKt")

package pro.theboard.common.cards.generator.block.surveys.multi

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.multi.MultiBlock

fun MultiChoiceBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: MultiBlock,
    contentObserver: ContentObserver?
): MultiChoiceBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
