/*
 * Contract for building clickable option views from items and mapping a clicked view id to an
 * answer string.
 */
package pro.theboard.common.cards.generator.block.surveys.reaction

import android.view.View

import pro.theboard.network.data.models.cards.content.ItemContent

interface ReactionValidator {
    fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener? = null): View

    fun validate(id: Int): String
}
