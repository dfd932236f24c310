/*
 * Turns a card response JSON object into a CardResponse for Gson. deserialize reads the card id,
 * availability time and status, then takes a creation time from the answer array. It hands the
 * answer array and the statistics array to private helpers that each read the same JsonObject
 * independently. Missing or null fields fall back to -1, null, an empty collection or NEVER, and
 * input that is not a JSON object yields a default CardResponse().
 */
package pro.theboard.network.internal.gson.deserializers

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import pro.theboard.network.data.models.cards.responce.CardAnswerResponce
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.network.data.models.cards.statistic.CardStatistic
import pro.theboard.network.data.models.cards.statistic.parseCardStatisticKey
import pro.theboard.network.data.models.cards.statistic.parseCardStatisticObject

@Suppress("ControlFlowWithEmptyBody")
internal class CardResponseDeserializer: JsonDeserializer<CardResponse> {
    /**
     * Maps the status text to an enum value; a missing, null or unrecognised status becomes NEVER,
     * the same as "never".
     */
    private fun handleStatus(jsonObject: JsonObject): CardStatisticStatus {
        val statusString = jsonObject["status"]?.takeIf { !it.isJsonNull }?.asString
        return when(statusString) {
            "instant" -> CardStatisticStatus.INSTANT
            "never" -> CardStatisticStatus.NEVER
            "pending" -> CardStatisticStatus.PENDING
            else -> CardStatisticStatus.NEVER
        }
    }

    private fun handleAnswer(jsonObject: JsonObject): ArrayList<CardAnswerResponce> {
        val answers: ArrayList<CardAnswerResponce> = ArrayList()
        // Without an "answer" array the card has no answers, and an empty list is returned rather
        // than null.
        if(!jsonObject.has("answer") || !jsonObject["answer"].isJsonArray) { return answers }
        jsonObject.getAsJsonArray("answer")?.let { answerArray: JsonArray ->
            for(answerElement: JsonElement in answerArray) {
                // Entries that are not objects, such as nulls or plain values, are skipped without
                // adding an answer.
                if(!answerElement.isJsonObject) { continue }
                val answerObject = answerElement.asJsonObject
                val id = answerObject["id"].asInt
                // -1 marks a missing or null card_block_id, so callers can tell it apart from a
                // real id.
                val cardBlockId = answerObject["card_block_id"]?.takeIf { !it.isJsonNull }?.asInt ?: -1
                val cardBlockUuid = answerObject["card_block_uuid"]?.takeIf { !it.isJsonNull }?.let { answerObject["card_block_uuid"]?.asString }
                val createdAt = answerObject["created_at"]?.takeIf { !it.isJsonNull }?.let { answerObject["created_at"]?.asString }
                val uuid = answerObject["card_block_item_uuid"]?.takeIf { !it.isJsonNull }?.let { answerObject["card_block_item_uuid"]?.asString }
                val value = answerObject["value"]?.takeIf { !it.isJsonNull }?.let { answerObject["value"]?.asString }
                // The comment comes from payload.comment, and only when payload exists, is not
                // null and holds a comment key; otherwise it is null.
                val comment = if(answerObject.has("payload") && !answerObject["payload"].isJsonNull && (answerObject["payload"]?.asJsonObject?.has("comment") == true)) { answerObject["payload"].asJsonObject["comment"].takeIf { !it.isJsonNull}?.let { answerObject["payload"].asJsonObject["comment"].asString } } else { null }
                // The argument order matters: the card_block_item_uuid value goes before comment
                // and value.
                answers.add(CardAnswerResponce(id, cardBlockId, cardBlockUuid, uuid, comment, value, createdAt ))
            }
        }

        return answers
    }

    /**
     * Builds one map entry per statistics element from the parsed key and object; a repeated key
     * keeps the later element, so two elements sharing a key give one entry.
     */
    private fun handleCardStatistic(jsonObject: JsonObject): HashMap<String, CardStatistic> {
        val arrayStatistic: JsonArray? = if(jsonObject.has("statistics") && jsonObject["statistics"].isJsonArray) { jsonObject.getAsJsonArray("statistics") } else { null }

        return if(arrayStatistic != null) { arrayStatistic.associate { element -> element.parseCardStatisticKey() to element.parseCardStatisticObject() } as LinkedHashMap<String, CardStatistic> } else { hashMapOf() }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): CardResponse {
        // Null or non-object JSON gives an empty default response instead of an exception.
        if(json == null || !json.isJsonObject) { return CardResponse() }
        val jsonObject = json.asJsonObject
        val status = handleStatus(jsonObject)
        // -1 stands for a missing or null card_entity_id.
        val cardId = jsonObject["card_entity_id"]?.takeIf { !it.isJsonNull }?.asInt ?: -1
        val avaliableAt = jsonObject["available_at"]?.takeIf { !it.isJsonNull }?.asString
        // Stays "" when there is no answer array or it is empty. Otherwise each element overwrites
        // it, so with answers [{created_at:"a"},{created_at:"b"}] it ends as "b", and it becomes
        // null if the last element lacks created_at.
        var createdAt: String? = ""
        jsonObject.takeIf { it.has("answer") }?.let { response: JsonObject ->
            if(!response["answer"].isJsonArray) { return@let }
            val answerArray = response.getAsJsonArray("answer")
            repeat(answerArray.size()) {
                val element = answerArray[it]
                element.asJsonObject?.takeIf { obj: JsonObject -> obj.isJsonObject }?.apply {
                    createdAt = this.takeIf { has("created_at") && get("created_at").isJsonNull.not() }?.get("created_at")?.asString
                }
            }
        }
        val answers = handleAnswer(jsonObject)
        val cardStatistic: HashMap<String, CardStatistic> = handleCardStatistic(jsonObject)

        // The arguments are positional, so their order must follow the CardResponse constructor.
        return CardResponse(
            cardId,
            status,
            avaliableAt,
            createdAt,
            answers,
            cardStatistic
        )
    }

    val TESTSTAT = """[
    {
      "card_block_uuid": "a89070606",
      "avg_value": "'5'",
      "card_block_items": [
        {
          "card_block_item_uuid": "'89070606",
          "count": 4,
          "percentage": 50
        }
      ]
    },
    {
      "card_block_uuid": "s89070606",
      "avg_value": "'5'",
      "card_block_items": [
        {
          "card_block_item_uuid": "'89070606",
          "count": 4,
          "percentage": 50
        }
      ]
    }
  ]"""
}
