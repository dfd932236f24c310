/*
 * Sets layCreator, infoBlock and contentObserver on a block in one call and returns the same
 * instance, so the call can be chained straight into generate.
 */
package pro.theboard.common.cards.generator.block.surveys.multi

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.multi.MultiBlock

fun MultiChoicePollBlock.createBlock(layCreator: LayoutCreator,
                                     infoBlock: MultiBlock,
                                     contentObserver: ContentObserver?): MultiChoicePollBlock = this.apply {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
}
