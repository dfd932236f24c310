/*
 * Binds a YesNoResultBlock in place to its yes/no data, layout creator and observer, which are the
 * inputs generate needs, and returns the same instance for chaining.
 */
package pro.theboard.common.cards.generator.block.results

import android.os.Bundle

import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun YesNoResultBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: YesNoBlock,
    contentObserver: ContentObserver?,
    extras: Bundle? = Bundle.EMPTY
): YesNoResultBlock {
    this.apply {
        this.infoBlock = infoBlock
        this.layCreator = layCreator
        this.contentObserver = contentObserver
        if (extras != null) {
            if (extras.containsKey("card_res_stats")) {
                val value = extras.getInt("card_res_stats")
                // The int is an enum ordinal, so a value outside the values array throws. The
                // default empty Bundle lacks the key, which leaves status at NEVER unless it was
                // set earlier.
                status = CardStatisticStatus.values()[value]
            }
        }
    }
    return this
}
