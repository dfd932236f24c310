/*
 * Extension that sets a VoteBlock's vote info block, layout creator and observer and returns the
 * same instance; this must run before generate(), or generate() returns an empty View.
 */
package pro.theboard.common.cards.generator.block.surveys.vote

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.vote.VoteBlock as PBCVoteBlock

fun VoteBlock.createBlock(layCreator: LayoutCreator,
                          infoBlock: PBCVoteBlock,
                          contentObserver: ContentObserver?): VoteBlock
{
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver

    return this
}
