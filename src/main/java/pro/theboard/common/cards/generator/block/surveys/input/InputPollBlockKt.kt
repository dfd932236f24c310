/*
 * Extension that copies its three arguments into this InputPollBlock's infoBlock, layCreator and
 * contentObserver and returns the same instance, so generate can be called right after it.
 */
package pro.theboard.common.cards.generator.block.surveys.input

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.input.InputBlock

internal fun InputPollBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: InputBlock,
    contentObserver: ContentObserver?
): InputPollBlock = apply {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
}
