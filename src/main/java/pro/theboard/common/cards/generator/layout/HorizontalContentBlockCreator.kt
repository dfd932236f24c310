/*
 * Maps a ContentType to the horizontal-list variant of its layout resource. Only plain content
 * types and result types are listed. INFO and every _POLL type fall to else and yield -1, so a
 * caller gets no layout for them from this creator.
 */
package pro.theboard.common.cards.generator.layout

import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ContentType

class HorizontalContentBlockCreator : LayoutCreator {
    override fun deliverLayoutResource(type: ContentType): Int =
            when (type) {
                // Each plain content type has its own horizontal-list layout. There is no grouping
                // with poll variants here, unlike DescriptionContentBlockCreator.
                ContentType.VOTE -> R.layout.card_vote_content_block_horizontal_list
                ContentType.YESNO -> R.layout.card_yesno_content_block_horizontal_list
                ContentType.RATING -> R.layout.card_rating_content_block_horizontal_list
                ContentType.UPLOAD -> R.layout.card_upload_content_block_horizontal_list
                ContentType.SINGLE -> R.layout.card_singlechoice_content_block_horizontal_list
                ContentType.INPUT -> R.layout.card_input_content_block_horizontal_list
                ContentType.MULTI -> R.layout.card_multichoice_content_block_horizontal_list
                ContentType.REACTION -> R.layout.card_reaction_content_block_horizontal_list
                ContentType.RANGE -> R.layout.card_range_content_block_horizontal_list
                // These result ids match the ones DescriptionContentBlockCreator returns for the
                // same result types.
                ContentType.VOTE_RESULT -> R.layout.card_vote_result_block_horizontal_list
                ContentType.YESNO_RESULT -> R.layout.card_yesno_result_block_horizontal_list
                ContentType.RATING_RESULT -> R.layout.card_rating_result_block_horizontal_list
                ContentType.REACTION_RESULT -> R.layout.card_reaction_result_block_horizontal_list
                // MULTI_RESULT is drawn with the single-result horizontal layout.
                ContentType.MULTI_RESULT,
                ContentType.SINGLE_RESULT -> R.layout.card_single_result_block_horizontal_list
                ContentType.RANGE_RESULT -> R.layout.card_range_result_block_horizontal_list
                ContentType.INPUT_RESULT -> R.layout.card_input_result_block_horizontal_list
                ContentType.UPLOAD_RESULT -> R.layout.card_upload_result_block_horizontal_list
                else -> -1
            }

}
