/*
 * Fills a RatingResultBlock from its arguments and an optional extras Bundle, and returns the same
 * instance so the call can be chained.
 */
package pro.theboard.common.cards.generator.block.results

import android.os.Bundle
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

fun RatingResultBlock.createBlock(
    layCreator: LayoutCreator,
    infoBlock: RatingBlock,
    contentObserver: ContentObserver?,
    extras: Bundle? = Bundle.EMPTY
): RatingResultBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver

    // A null Bundle, or one without these keys, leaves status and avg as they were.
    extras?.let {
        if (it.containsKey("card_res_stats")) {
            val statusInt = it.getInt("card_res_stats")
            // The stored int is used as an enum ordinal, so a value outside the range of
            // CardStatisticStatus.values() throws ArrayIndexOutOfBoundsException.
            status = CardStatisticStatus.values()[statusInt]
        }
        if (it.containsKey("card_res_avg")) {
            // avg is parsed from a string: "3.5" gives 3.5f, while an empty or non-numeric string
            // gives 0f.
            this.avg = it.getString("card_res_avg", "")?.toFloatOrNull()?:0f
        }
    }
    return this
}
