/*
 * Provides a fluent setup for SingleChoiceBlock that sets all three dependencies generate needs
 * and returns the same instance, so it can be chained.
 */
@file:JvmName("SingleChoiceBlockKt")

package pro.theboard.common.cards.generator.block.surveys.single

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.single.SingleBlock

fun SingleChoiceBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: SingleBlock,
    contentObserver: ContentObserver?
): SingleChoiceBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    // Returns the receiver itself rather than a new block.
    return this
}
