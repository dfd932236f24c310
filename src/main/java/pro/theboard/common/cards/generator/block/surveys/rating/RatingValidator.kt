package pro.theboard.common.cards.generator.block.surveys.rating

import android.view.View

import pro.theboard.network.data.models.cards.content.ItemContent

/**
 * Builds the row of rating items (stars, faces or numbers) and turns a clicked item into the
 * chosen value.
 */
interface RatingValidator {

    /**
     * Marks the item whose view id is [id] as chosen and returns its uuid and index.
     */
    fun validate(id: Int): RatingValue

    /**
     * RatingPollBlock passes itself for the tappable row and null for the dialog's read-only copy.
     */
    fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View

    /**
     * Shows every item as not chosen again.
     */
    fun reset()
}
