/*
 * Extension that copies the upload info block, observer and the extras' image source onto an
 * UploadDescriptionBlock and returns that same instance for chaining.
 */
package pro.theboard.common.cards.generator.block.surveys.upload

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.upload.UploadBlock as PBCUploadBlock

fun UploadDescriptionBlock.createBlock(layCreator: LayoutCreator,
                            infoBlock: PBCUploadBlock,
                            contentObserver: ContentObserver?,
                            extras: Bundle?): UploadDescriptionBlock
{
    this.infoBlock = infoBlock
    this.contentObserver = contentObserver
    // Stays null when extras is null or lacks the "image_card_source" key.
    this.imageURL = extras?.getString("image_card_source")
    return this
}
