/*
 * Extension that copies the upload info block, layout creator, observer and image source onto an
 * UploadPollBlock and returns that same instance, so setup can be chained onto construction.
 */
package pro.theboard.common.cards.generator.block.surveys.upload

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.upload.UploadBlock as PBCUploadBlock

fun UploadPollBlock.createBlock(layCreator: LayoutCreator,
                            infoBlock: PBCUploadBlock,
                            contentObserver: ContentObserver?,
                            extras: Bundle?): UploadPollBlock
{
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    // A null extras bundle or a missing key leaves imageURL null.
    this.imageURL = extras?.getString("image_card_source")
    return this
}
