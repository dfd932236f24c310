/*
 * Maps a ContentType to an Android layout resource id with one when expression. Several plain
 * types share a layout with their _POLL variant (SINGLE, INPUT, MULTI, RANGE), while VOTE, YESNO,
 * RATING, UPLOAD and REACTION polls each get their own poll layout. Result types map to result
 * layouts. Any type not listed yields -1, meaning no layout.
 */
package pro.theboard.common.cards.generator.layout

import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.CardType
import pro.theboard.network.data.models.cards.content.ContentType

class DescriptionContentBlockCreator(val cardType: CardType) : LayoutCreator {
    override fun deliverLayoutResource(type: ContentType): Int = when (type) {
        ContentType.INFO -> R.layout.card_info_content_block_description
        ContentType.VOTE -> R.layout.card_vote_content_block_description
        ContentType.YESNO -> R.layout.card_yesno_content_block_description
        ContentType.RATING -> R.layout.card_rating_content_block_description
        ContentType.UPLOAD -> R.layout.card_upload_content_block_description
        // SINGLE_POLL falls through to the SINGLE description layout, so both render the same
        // block; the same pairing holds for INPUT, MULTI and RANGE below.
        ContentType.SINGLE_POLL,
        ContentType.SINGLE -> R.layout.card_singlechoice_content_block_description
        ContentType.INPUT_POLL,
        ContentType.INPUT -> R.layout.card_input_content_block_description
        ContentType.MULTI_POLL,
        ContentType.MULTI -> R.layout.card_multichoice_content_block_description
        ContentType.REACTION -> R.layout.card_reaction_content_block_description
        ContentType.RANGE_POLL,
        ContentType.RANGE -> R.layout.card_range_content_block_description
        // Unlike the paired cases above, these poll variants have dedicated "_poll" layouts that
        // differ from their plain type.
        ContentType.VOTE_POLL -> R.layout.card_vote_content_block_poll
        ContentType.YESNO_POLL -> R.layout.card_yesno_content_block_poll
        ContentType.RATING_POLL -> R.layout.card_rating_content_block_poll
        ContentType.UPLOAD_POLL -> R.layout.card_upload_content_block_poll
        ContentType.REACTION_POLL -> R.layout.card_reaction_content_block_poll
        // Several result types reuse the horizontal-list result layouts, the same ids
        // HorizontalContentBlockCreator returns for them.
        ContentType.VOTE_RESULT -> R.layout.card_vote_result_block_horizontal_list
        ContentType.YESNO_RESULT -> R.layout.card_yesno_result_block_horizontal_list
        ContentType.RATING_RESULT -> R.layout.card_rating_result_block_horizontal_list
        ContentType.REACTION_RESULT -> R.layout.card_reaction_result_block_horizontal_list
        // MULTI_RESULT and SINGLE_RESULT share one result layout.
        ContentType.MULTI_RESULT,
        ContentType.SINGLE_RESULT -> R.layout.card_single_result_block_description
        ContentType.RANGE_RESULT -> R.layout.card_range_result_block_horizontal_list
        ContentType.INPUT_RESULT -> R.layout.card_input_result_block_description
        ContentType.UPLOAD_RESULT -> R.layout.card_upload_result_block_description
        else -> -1
    }
}
