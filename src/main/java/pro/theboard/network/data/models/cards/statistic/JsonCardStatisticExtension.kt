/*
 * Builds CardStatistic values from Gson JSON trees. parseCardStatisticObject reads the block's
 * uuid and average, then turns each element of card_block_items into a key and a CardStatisticItem
 * through parseStatisticKey and parseStatisticObject. Fields that are absent or JSON null become
 * "" or 0 instead of null.
 */
package pro.theboard.network.data.models.cards.statistic

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonElement.parseCardStatisticObject(): CardStatistic =
    with(asJsonObject) {
        val uuid =
            if (has("card_block_uuid") && !get("card_block_uuid").isJsonNull) get("card_block_uuid")?.asString
                ?: "" else ""
        val avg =
            if (has("avg_value") && !get("avg_value").isJsonNull) get("avg_value")?.asString ?: "" else ""

        // Anything other than an array here, including an absent field, leaves the result with an
        // empty HashMap, never null.
        val jsonArrayStatistics = if (has("card_block_items") && get("card_block_items").isJsonArray) {
            getAsJsonArray("card_block_items")
        } else {
            null
        }
        val statistics = jsonArrayStatistics?.let {
            // LinkedHashMap keeps the array's order. Entries with the same key collapse to the
            // last one, including several items that lack card_block_item_uuid and so are all
            // keyed "": for example, two items keyed "x" leave only the second.
            LinkedHashMap<String, CardStatisticItem>(maxOf(it.size(), 16)).apply {
                it.forEach {
                    val pair = with(it) {
                        parseStatisticKey() to parseStatisticObject()
                    }
                    put(pair.first, pair.second)
                }
            }
        } ?: HashMap()

        CardStatistic(
            card_block_uuid = uuid,
            avg_value = avg,
            card_block_items = statistics
        )
    }

/**
 * Returns the card_block_uuid of an object, or "" when that field is absent or JSON null, or when
 * this element is not an object.
 */
fun JsonElement.parseCardStatisticKey(): String {
    return if (this is JsonObject) {
        if (has("card_block_uuid") && !get("card_block_uuid").isJsonNull) get("card_block_uuid")?.asString
            ?: "" else ""
    } else {
        ""
    }
}

/**
 * Calling asJsonObject makes Gson throw for an array element that is not a JSON object.
 */
private fun JsonElement.parseStatisticObject(): CardStatisticItem =
    with(asJsonObject) {
        val uuid =
            if (has("card_block_item_uuid") && !get("card_block_item_uuid").isJsonNull) get("card_block_item_uuid")?.asString
                ?: "" else ""

        val cardUuid =
            if (has("card_block_uuid") && !get("card_block_uuid").isJsonNull) get("card_block_uuid")?.asString
                ?: "" else ""

        // A missing count becomes 0 here, not the -1 default of CardStatisticItem.
        val count =
            if (has("count") && !get("count").isJsonNull) get("count")?.asInt ?: 0 else 0

        val percent =
            if (has("percentage") && !get("percentage").isJsonNull) get("percentage")?.asString ?: "" else ""

        return CardStatisticItem(
            card_block_item_uuid = uuid,
            card_block_uuid = cardUuid,
            count = count,
            percentage = percent
        )
    }

private fun JsonElement.parseStatisticKey(): String {
    return if (this is JsonObject) {
        if (has("card_block_item_uuid") && !get("card_block_item_uuid").isJsonNull) get("card_block_item_uuid")?.asString
            ?: "" else ""
    } else {
        ""
    }
}
