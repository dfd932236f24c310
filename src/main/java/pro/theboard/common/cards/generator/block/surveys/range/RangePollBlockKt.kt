/*
 * Stores the layout creator, range block data and content observer on the RangePollBlock, and
 * returns the same block so the call can be chained.
 */
package pro.theboard.common.cards.generator.block.surveys.range

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator

fun RangePollBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: pro.theboard.network.data.models.cards.content.range.RangeBlock,
        contentObserver: ContentObserver?): RangePollBlock = apply {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
}
