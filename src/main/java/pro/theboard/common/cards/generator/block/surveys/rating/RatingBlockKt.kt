/*
 * Sets a RatingBlock's info block, layout creator and observer in one call and returns the same
 * instance, so generate() and onClick have what they need.
 */
@file:JvmName("RatingBlockKt")

package pro.theboard.common.cards.generator.block.surveys.rating

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.rating.RatingBlock as RatingInfoBlock

fun RatingBlock.createBlock(layCreator : LayoutCreator, infoBlock : RatingInfoBlock, contentObserver : ContentObserver?) : RatingBlock{
    return this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver
    }
}
