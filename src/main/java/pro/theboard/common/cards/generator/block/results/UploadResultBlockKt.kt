/*
 * Sets up an UploadResultBlock by storing its block data, layout creator and observer. It reads
 * the cover image type and statistic status from the optional extras and returns the same
 * instance.
 */
package pro.theboard.common.cards.generator.block.results

import android.os.Bundle
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun UploadResultBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: UploadBlock,
    contentObserver: ContentObserver?,
    extras: Bundle? = Bundle.EMPTY
): UploadResultBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    // A null Bundle or a missing key gives -1, which matches no enum ordinal, so the comment text
    // falls back to black.
    coverImageType = extras?.getInt("card_image_source", -1)?:(-1)

    extras?.let {
        if (it.containsKey("card_res_stats")) {
            val statusInt = it.getInt("card_res_stats")
            // The int is an ordinal into CardStatisticStatus.values(), and status stays unchanged
            // when the key is absent.
            status = CardStatisticStatus.values()[statusInt]
        }
    }

    return this
}
