package pro.theboard.common.cards.generator.block.surveys

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.info.InfoBlock as InfoContentBlock

/**
 * Sets the fields generate() reads and returns the same instance, so it can be chained after the
 * constructor.
 */
fun InfoBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: InfoContentBlock,
        contentObserver: ContentObserver?
): InfoBlock = apply {
    // Plain assignment: a second call replaces all three fields, and the next generate() reads the
    // latest ones.
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
}
