package pro.theboard.common.cards.generator.block.surveys.rating

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.rating.RatingBlock as RatingInfoBlock

/**
 * Sets the fields that generate() and the validator read. Call this before generate() or any
 * click.
 */
fun RatingPollBlock.createBlock(layCreator: LayoutCreator, infoBlock: RatingInfoBlock, contentObserver: ContentObserver?): RatingPollBlock {
    // The validator is built lazily and reads infoBlock once, so an early click or bind would lock
    // in the number style.
    return this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver
    }
}
