package pro.theboard.common.cards.generator.block.surveys.vote

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.vote.VoteBlock

/**
 * Configures an already constructed block in place and returns the same instance, so it can be
 * chained right after the constructor.
 */
fun VotePollBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: VoteBlock,
        contentObserver: ContentObserver?
): VotePollBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
