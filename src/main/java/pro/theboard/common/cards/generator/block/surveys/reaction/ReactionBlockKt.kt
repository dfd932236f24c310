/*
 * Provides a fluent setup for ReactionBlock that fills its layout creator, block data and observer
 * and returns the same instance, to be called before generate.
 */
@file:JvmName("ReactionBlockKt")

package pro.theboard.common.cards.generator.block.surveys.reaction

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator

fun ReactionBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: pro.theboard.network.data.models.cards.content.reaction.ReactionBlock,
        contentObserver: ContentObserver?
): ReactionBlock =
        apply {
            this.infoBlock = infoBlock
            this.layCreator = layCreator
            this.contentObserver = contentObserver
        }
