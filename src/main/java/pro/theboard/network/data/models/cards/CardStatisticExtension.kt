/*
 * Turns a card's server response into result items for each kind of content block, switching the
 * block's type to its result variant and replacing its items in place. Most block functions check
 * hasStatistic, prefer aggregate statistics through mapStatistic, and fall back to the user's own
 * answers through mapAnswer. Input blocks use only answers, and range and upload blocks keep just
 * the first answer. Nothing is returned, so callers read the new type and items from the block
 * afterwards.
 */
package pro.theboard.network.data.models.cards

import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.responce.CardAnswerResponce
import pro.theboard.network.data.models.cards.responce.CardResponse

/**
 * If statistics exist, each item also gets the user's matching answer attached. With answers only,
 * mapAnswer runs without keeping unanswered items, so only answered options remain.
 */
fun mapYesNoStatistic(block: YesNoBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.YESNO_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            // results cannot be null here, because the null-safe chain above could only yield true
            // for a non-null response.
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!)
        }
    }
}

/**
 * Same flow as yes/no: in the answer-only path, options the user did not pick are dropped.
 */
fun mapVoteStatistic(block: VoteBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.VOTE_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!)
        }
    }
}

/**
 * Passing true keeps reactions the user did not choose, as entries with no answerUser, so every
 * reaction is still shown.
 */
fun mapReactionStatistic(block: ReactionBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.REACTION_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!, true)
        }
    }
}

/**
 * Like reactions, unanswered options are kept as entries without an answer in the answer-only
 * path.
 */
fun mapMultiStatistic(block: MultiBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.MULTI_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!, true)
        }
    }
}

fun mapSingleStatistic(block: SingleBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.SINGLE_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!, true)
        }
    }
}

fun mapRatingStatistic(block: RatingBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.RATING_RESULT
        if (results?.statistics?.isNotEmpty() == true) {
            items = mapStatistic(items, uuid, results!!)
        } else if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!, true)
        }
    }
}

/**
 * Statistics are ignored here. A statistics-only response still switches the type to INPUT_RESULT
 * but leaves items unchanged.
 */
fun mapInputStatistic(block: InputBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        type = ContentType.INPUT_RESULT
        if (results?.answer?.isNotEmpty() == true) {
            items = mapAnswer(items, uuid, results!!, true)
        }
    }
}

/**
 * Only answers matter. A statistics-only response leaves both type and items untouched.
 */
fun mapRangeStatistic(block: RangeBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        val blockStats = results?.statistics
        val blockAnswer = results?.answer
        if (blockAnswer?.isNotEmpty() == true) {
            type = ContentType.RANGE_RESULT
            val newItems = arrayListOf<ItemData>()
            if (blockAnswer.size > 0) {
                // The single result item has no uuid or title, only the first answer and the
                // availability value.
                newItems.add(ItemStatistic(answerUser = blockAnswer[0], available_at = results!!.available_at))
            }

            items = newItems
        }
    }
}

/**
 * Same rule as range blocks: one item built from the first answer, and nothing changes without
 * answers.
 */
fun mapUploadStatistic(block: UploadBlock, results: CardResponse?): Unit = with(block) {
    if (hasStatistic(results)) {
        val blockStats = results?.statistics
        val blockAnswer = results?.answer
        if (blockAnswer?.isNotEmpty() == true) {
            type = ContentType.UPLOAD_RESULT
            val newItems = arrayListOf<ItemData>()
            if (blockAnswer.size > 0) {
                newItems.add(ItemStatistic(answerUser = blockAnswer[0], available_at = results!!.available_at))
            }

            items = newItems
        }
    }
}

/**
 * Requires results.answer to be non-null. If the block has no items, it emits one entry per
 * answer. Otherwise it emits one entry per answer matching both the item uuid and the block uuid,
 * so two answers on one item give two entries. Example: items A and B with one answer for A gives
 * [A+answer, B] when needToSaveItems is true, and [A+answer] when false.
 */
fun mapAnswer(
    items: List<ItemData>?,
    blockUuid: String?,
    results: CardResponse,
    needToSaveItems: Boolean = false
): List<ItemData> {
    val answers = results.answer!!
    val newItems = arrayListOf<ItemData>()
    // Answer-only blocks have no items of their own, so the answers themselves become the items,
    // keyed by the answer's block uuid.
    if (items.isNullOrEmpty() && answers.isNotEmpty()) {
        for (answer in answers) {
            newItems.add(
                ItemStatistic(
                    uuid = answer.card_block_uuid,
                    answerUser = answer,
                    available_at = results.available_at
                )
            )
        }
    } else {
        items?.forEach { item ->
            var statistic: ItemStatistic? = null
            // every matching answer produces its own entry
            for (i in 0 until answers.size) {
                val ansCurr = answers[i]
                // item is cast to ItemContent, so any other ItemData subtype here throws
                // ClassCastException.
                if (ansCurr.card_block_item_uuid.equals(item.uuid) && blockUuid.equals(ansCurr.card_block_uuid)) {
                    statistic = ItemStatistic(
                        item.id,
                        item.uuid,
                        (item as ItemContent).title,
                        sortOrder = item.sortOrder,
                        answerUser = ansCurr,
                        available_at = results.available_at
                    )
                    newItems.add(statistic)
                }
            }

            // statistic is reset for each item and is only set when at least one answer matched,
            // so the placeholder is added only for items with no answer.
            if (needToSaveItems && statistic == null) {
                newItems.add(
                    ItemStatistic(
                        item.id,
                        item.uuid,
                        (item as ItemContent).title,
                        sortOrder = item.sortOrder,
                        available_at = results.available_at
                    )
                )
            }
        }
    }

    return newItems
}

/**
 * Null, empty, or missing statistics and answers all count as nothing to show.
 */
private fun hasStatistic(results: CardResponse?): Boolean {
    return results?.statistics?.isNotEmpty() == true || results?.answer?.isNotEmpty() == true
}

/**
 * Keeps only items that have an entry in the block's statistics. The first matching answer, if
 * any, is attached to each kept item.
 */
private fun mapStatistic(
    items: List<ItemData>?,
    blockUuid: String?,
    results: CardResponse
): List<ItemData> {
    val blockStats = results.statistics!!
    val answers = results.answer
    val newItems = arrayListOf<ItemData>()
    items?.forEach { item ->
        var answer: CardAnswerResponce? = null
        for (i in 0 until (answers?.size ?: 0)) {
            val ansCurr = answers!![i]
            // break keeps only the first match, unlike mapAnswer, which emits every match.
            if (ansCurr.card_block_item_uuid.equals(item.uuid) && blockUuid.equals(ansCurr.card_block_uuid)) {
                answer = ansCurr
                break
            }
        }

        // If there is no statistics entry for this block uuid, no item is added, and the caller
        // ends up replacing the block's items with an empty list.
        val stat = blockStats[blockUuid]
        stat?.card_block_items?.get(item.uuid)?.let { itemStats ->
            newItems.add(
                ItemStatistic(
                    id = item.id,
                    uuid = itemStats.card_block_item_uuid,
                    title = (item as ItemContent).title,
                    count = itemStats.count,
                    percentage = itemStats.percentage.toFloatOrNull() ?: 0f,
                    sortOrder = item.sortOrder,
                    answerUser = answer,
                    available_at = results.available_at
                )
            )
        }
    }

    return newItems
}
