/*
 * Extension that copies its three arguments into this InputBlock's infoBlock, layCreator and
 * contentObserver properties and returns the same instance, so a block can be configured in one
 * chained call.
 */
package pro.theboard.common.cards.generator.block.surveys.input

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.input.InputBlock as InputInfoBlock

internal fun InputBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: InputInfoBlock,
    contentObserver: ContentObserver?
): InputBlock = apply {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
}
