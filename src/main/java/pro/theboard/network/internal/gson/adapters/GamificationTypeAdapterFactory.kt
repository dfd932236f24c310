/*
 * Rewrites JSON responses before Gson binds them. Each value is first read into a JsonElement
 * tree, and when it is an object its keys are checked in a fixed order to pick the inner part that
 * the type's normal adapter binds. An envelope whose request.id is "had-meeting" and that carries
 * an event object yields that event, with the sibling rewards folded in. Otherwise the first
 * present key among rewards, scores, achievements, teams, missions, actions, player and levels
 * decides. Some branches copy a sibling value into the chosen object, so the parsed tree is
 * changed in place. If binding the chosen part fails with a syntax error, the whole envelope is
 * bound instead, and writing is passed unchanged to the normal adapter.
 */
package pro.theboard.network.internal.gson.adapters

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException

class GamificationTypeAdapterFactory : TypeAdapterFactory {

    /**
     * create never returns null, so every type Gson resolves through this factory gets the
     * unwrapping reader, including the field types the delegate asks Gson for while binding.
     */
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use;
        // asking gson.getAdapter for the same type here would resolve back to this factory.
        val delegate = gson.getDelegateAdapter(this, type)
        // Reads the whole incoming value into a tree first, so its keys can be inspected and
        // rearranged before any binding happens.
        val elementAdapter = gson.getAdapter(JsonElement::class.java)

        // nullSafe, applied below, consumes a JSON null and returns null before read runs, and
        // writes null for a null value, so read only sees objects, arrays and primitives.
        return object : TypeAdapter<T>() {
            @Throws(IOException::class)
            override fun write(out: JsonWriter, value: T?) {
                // No envelope is rebuilt on output: the value is serialized in the delegate's own
                // shape.
                delegate.write(out, value)
            }

            @Throws(IOException::class)
            override fun read(incomming: JsonReader): T {
                var element: JsonElement = elementAdapter.read(incomming)
                if (element.isJsonObject) {
                    val jsonObject = element.asJsonObject
                    // Stays null when request or request.id is missing, which rules out the event
                    // branch below.
                    var eventId: String? = null
                    if (jsonObject.has("request")) {
                        // request must be a JSON object when present, since getAsJsonObject casts
                        // it.
                        val request = jsonObject.getAsJsonObject("request")
                        if (request.has("id")) {
                            // id must be a JSON primitive; a number or boolean id is taken as its
                            // string form, e.g. 7 becomes "7".
                            eventId = request.getAsJsonPrimitive("id").asJsonPrimitive.asString
                        }
                    }

                    // Unwrap the part of the response envelope that the delegate expects
                    if (eventId?.equals("had-meeting", ignoreCase = true) == true && eventId == "had-meeting" && jsonObject.has("event") && !jsonObject.get("event").isJsonNull && jsonObject.get("event").isJsonObject) {
                        // With the sample in BLA, request.id is "had-meeting" and event is an
                        // object, so the event object becomes the tree to bind and rewards is
                        // added to it next. Both tests on eventId must pass, so the id has to
                        // match exactly; "Had-Meeting" fails the second one.
                        element = jsonObject.getAsJsonObject("event")
                        if (jsonObject.has("rewards") && !jsonObject.get("rewards").isJsonNull) {
                            // This adds to the event object inside jsonObject itself, so the
                            // fallback at the end also sees rewards nested under event. rewards
                            // must be an object here, since getAsJsonObject casts it.
                            element.add("rewards", jsonObject.getAsJsonObject("rewards"))
                        }
                    } else if (jsonObject.has("rewards") && !jsonObject.get("rewards").isJsonNull) {
                        // Only the first matching branch runs: an envelope with both rewards and
                        // player but another request id yields the rewards value, and player is
                        // never looked at. A null rewards falls through to the next checks.
                        element = jsonObject.get("rewards")
                    } else if (jsonObject.has("scores")) {
                        // scores must be an object; handleScores returns it with the envelope's
                        // path folded in.
                        element = handleScores(jsonObject)
                    } else if (jsonObject.has("achievements") && jsonObject.get("achievements").isJsonArray) {
                        // An achievements value that is not an array does not end the chain;
                        // checking continues with teams.
                        element = jsonObject.getAsJsonArray("achievements")
                    } else if (jsonObject.has("teams")) {
                        // teams, like missions below, must be an array when present:
                        // getAsJsonArray casts without a check, and a cast failure is not a
                        // JsonSyntaxException, so the fallback does not catch it.
                        element = jsonObject.getAsJsonArray("teams")
                    } else if (jsonObject.has("missions")) {
                        element = jsonObject.getAsJsonArray("missions")
                    } else if (jsonObject.has("actions")) {
                        // Unlike achievements, a non-array actions still claims this branch:
                        // element stays the whole envelope and the player and levels checks are
                        // skipped.
                        if (jsonObject.get("actions").isJsonArray) {
                            element = jsonObject.getAsJsonArray("actions")
                        }
                    } else if (jsonObject.has("player") && !jsonObject.get("player").isJsonNull) {
                        // Likewise, a non-null player that is not an object leaves element as the
                        // whole envelope and skips the levels check.
                        if (jsonObject.get("player").isJsonObject) {
                            element = jsonObject.getAsJsonObject("player")
                            // progress must be an object when present; its nextLevel is copied
                            // onto the player object, e.g.
                            // {"player":{"id":"p"},"progress":{"nextLevel":{...}}} binds as the
                            // player with a nextLevel field. If progress has no nextLevel, nothing
                            // is added.
                            if (jsonObject.has("progress") && jsonObject.getAsJsonObject("progress").has("nextLevel")) {
                                element.add("nextLevel", jsonObject.getAsJsonObject("progress").get("nextLevel"))
                            }
                        }
                    } else if (jsonObject.has("levels") && jsonObject.get("levels").isJsonArray) {
                        // If no branch matched, element is still the whole envelope.
                        element = jsonObject.getAsJsonArray("levels")
                    }

                    // The chosen part is bound first; on a JsonSyntaxException the whole envelope
                    // is tried, including any values copied into nested objects above. When no
                    // branch matched, both attempts bind the same tree, and a second
                    // JsonSyntaxException goes to the caller.
                    try {
                        return delegate.fromJsonTree(element)
                    } catch (ex: JsonSyntaxException) {
                        return delegate.fromJsonTree(jsonObject)
                    }

                } else {
                    // Arrays and primitives are bound as they are.
                    return delegate.fromJsonTree(element)
                }
            }
        }.nullSafe()
    }

    /**
     * Returns the scores object itself with the envelope's path value added, replacing any path
     * already inside scores, e.g. {"scores":{"total":3},"path":"x"} becomes
     * {"total":3,"path":"x"}. The change is made in place, so the envelope used by the fallback
     * also holds it.
     */
    private fun handleScores(jsonObject: JsonObject): JsonElement {
        val scores = jsonObject.getAsJsonObject("scores")
        if (jsonObject.has("path")) {
            scores.add("path", jsonObject.get("path"))
        }
        return scores
    }

    /**
     * BLA holds a sample event response: its request.id and event object select the first branch
     * of read, and without that match its rewards would be chosen ahead of its player.
     */
    companion object {
        // Sample response of an event request
        const val BLA = "{  \n" +
                "   \"success\":true,\n" +
                "   \"code\":200,\n" +
                "   \"message\":\"Event processed successfully\",\n" +
                "   \"request\":{  \n" +
                "      \"method\":\"POST\",\n" +
                "      \"account\":\"fd-sdp-test-1\",\n" +
                "      \"player\":\"f8a66b6d5a56d91f8162d81889ea1a6a\",\n" +
                "      \"id\":\"had-meeting\"\n" +
                "   },\n" +
                "   \"player\":{  \n" +
                "      \"id\":\"f8a66b6d5a56d91f8162d81889ea1a6a\",\n" +
                "      \"createdOn\":\"2019-01-16T13:22:46.562Z\",\n" +
                "      \"updatedOn\":\"2019-01-16T13:35:12.686Z\",\n" +
                "      \"name\":\"111 122\",\n" +
                "      \"isAvailable\":true,\n" +
                "      \"points\":25,\n" +
                "      \"credits\":25\n" +
                "   },\n" +
                "   \"event\":{  \n" +
                "      \"id\":\"had-meeting\",\n" +
                "      \"createdOn\":\"2019-01-15T11:21:21.833Z\",\n" +
                "      \"updatedOn\":\"2019-01-15T11:21:21.834Z\",\n" +
                "      \"name\":\"Had Meeting\",\n" +
                "      \"description\":\"Use this event every time candidate registers a face-to-face meeting\",\n" +
                "      \"actions\":{  \n" +
                "         \"startedOn\":\"2019-01-16T13:35:12.684Z\",\n" +
                "         \"completedOn\":\"2019-01-16T13:35:12.684Z\",\n" +
                "         \"firstCompletedOn\":\"2019-01-16T13:23:01.895Z\",\n" +
                "         \"count\":25\n" +
                "      }\n" +
                "   },\n" +
                "   \"rewards\":{  \n" +
                "      \"points\":1,\n" +
                "      \"credits\":1,\n" +
                "      \"achievements\":{  \n" +
                "         \"completed\":[  \n" +
                "            {  \n" +
                "               \"id\":\"keep-calm\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:23.991Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:23.992Z\",\n" +
                "               \"name\":\"Keep Calm & Campaign\",\n" +
                "               \"description\":\"Great Job...25 meetings registered! The hard work is paying off...Carry on campaigning!\",\n" +
                "               \"notes\":\"Level-Up to Silver to unlock \",\n" +
                "               \"imgUrl\":\"https://cdn.example/badge.png\",\n" +
                "               \"steps\":1,\n" +
                "               \"maxSteps\":1,\n" +
                "               \"isAvailable\":true,\n" +
                "               \"category\":\"CAMPAIGN\",\n" +
                "               \"reward\":{  \n" +
                "                  \"points\":0,\n" +
                "                  \"credits\":0,\n" +
                "                  \"modifiers\":[  \n" +
                "\n" +
                "                  ]\n" +
                "               },\n" +
                "               \"progress\":{  \n" +
                "                  \"steps\":{  \n" +
                "                     \"completed\":1,\n" +
                "                     \"required\":1,\n" +
                "                     \"percent\":100\n" +
                "                  },\n" +
                "                  \"percent\":100\n" +
                "               }\n" +
                "            }\n" +
                "         ],\n" +
                "         \"updated\":[  \n" +
                "            {  \n" +
                "               \"id\":\"keep-calm\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:23.991Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:23.992Z\",\n" +
                "               \"name\":\"Keep Calm & Campaign\",\n" +
                "               \"description\":\"Great Job...25 meetings registered! The hard work is paying off...Carry on campaigning!\",\n" +
                "               \"notes\":\"Level-Up to Silver to unlock \",\n" +
                "               \"imgUrl\":\"https://cdn.example/badge.png\",\n" +
                "               \"steps\":1,\n" +
                "               \"maxSteps\":1,\n" +
                "               \"isAvailable\":true,\n" +
                "               \"category\":\"CAMPAIGN\",\n" +
                "               \"progress\":{  \n" +
                "                  \"steps\":{  \n" +
                "                     \"completed\":1,\n" +
                "                     \"required\":1,\n" +
                "                     \"percent\":100\n" +
                "                  },\n" +
                "                  \"percent\":100\n" +
                "               },\n" +
                "               \"meta\":{  \n" +
                "                  \"steps\":1,\n" +
                "                  \"increment\":1\n" +
                "               }\n" +
                "            }\n" +
                "         ]\n" +
                "      },\n" +
                "      \"levels\":{  \n" +
                "         \"started\":[  \n" +
                "            {  \n" +
                "               \"id\":\"gold\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:22.490Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:22.490Z\",\n" +
                "               \"name\":\"Gold Level\",\n" +
                "               \"description\":\"Level-Up! Congratulations, you made Gold Level ... Can you reach Platinum?\",\n" +
                "               \"ordinal\":2,\n" +
                "               \"isAvailable\":true\n" +
                "            }\n" +
                "         ],\n" +
                "         \"completed\":[  \n" +
                "            {  \n" +
                "               \"id\":\"silver\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:22.565Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:22.565Z\",\n" +
                "               \"name\":\"Silver Level\",\n" +
                "               \"description\":\"Level-Up! Congratulations, you made Silver Level...How far can you go?!\",\n" +
                "               \"ordinal\":1,\n" +
                "               \"isAvailable\":true,\n" +
                "               \"reward\":{  \n" +
                "                  \"points\":0,\n" +
                "                  \"credits\":0,\n" +
                "                  \"modifiers\":[  \n" +
                "\n" +
                "                  ]\n" +
                "               }\n" +
                "            }\n" +
                "         ]\n" +
                "      },\n" +
                "      \"badges\":{  \n" +
                "         \"granted\":[  \n" +
                "            {  \n" +
                "               \"id\":\"keep-calm\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:23.991Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:23.992Z\",\n" +
                "               \"name\":\"Keep Calm & Campaign\",\n" +
                "               \"description\":\"Great Job...25 meetings registered! The hard work is paying off...Carry on campaigning!\",\n" +
                "               \"notes\":\"Level-Up to Silver to unlock \",\n" +
                "               \"imgUrl\":\"https://cdn.example/badge.png\",\n" +
                "               \"steps\":1,\n" +
                "               \"maxSteps\":1,\n" +
                "               \"isAvailable\":true,\n" +
                "               \"category\":\"CAMPAIGN\",\n" +
                "               \"reward\":{  \n" +
                "                  \"points\":0,\n" +
                "                  \"credits\":0,\n" +
                "                  \"modifiers\":[  \n" +
                "\n" +
                "                  ]\n" +
                "               },\n" +
                "               \"progress\":{  \n" +
                "                  \"steps\":{  \n" +
                "                     \"completed\":1,\n" +
                "                     \"required\":1,\n" +
                "                     \"percent\":100\n" +
                "                  },\n" +
                "                  \"percent\":100\n" +
                "               }\n" +
                "            }\n" +
                "         ],\n" +
                "         \"updated\":[  \n" +
                "            {  \n" +
                "               \"id\":\"keep-calm\",\n" +
                "               \"createdOn\":\"2019-01-15T11:21:23.991Z\",\n" +
                "               \"updatedOn\":\"2019-01-15T11:21:23.992Z\",\n" +
                "               \"name\":\"Keep Calm & Campaign\",\n" +
                "               \"description\":\"Great Job...25 meetings registered! The hard work is paying off...Carry on campaigning!\",\n" +
                "               \"notes\":\"Level-Up to Silver to unlock \",\n" +
                "               \"imgUrl\":\"https://cdn.example/badge.png\",\n" +
                "               \"steps\":1,\n" +
                "               \"maxSteps\":1,\n" +
                "               \"isAvailable\":true,\n" +
                "               \"category\":\"CAMPAIGN\",\n" +
                "               \"progress\":{  \n" +
                "                  \"steps\":{  \n" +
                "                     \"completed\":1,\n" +
                "                     \"required\":1,\n" +
                "                     \"percent\":100\n" +
                "                  },\n" +
                "                  \"percent\":100\n" +
                "               },\n" +
                "               \"meta\":{  \n" +
                "                  \"steps\":1,\n" +
                "                  \"increment\":1\n" +
                "               }\n" +
                "            }\n" +
                "         ]\n" +
                "      },\n" +
                "      \"levelUp\":{  \n" +
                "         \"id\":\"silver\",\n" +
                "         \"createdOn\":\"2019-01-15T11:21:22.565Z\",\n" +
                "         \"updatedOn\":\"2019-01-15T11:21:22.565Z\",\n" +
                "         \"name\":\"Silver Level\",\n" +
                "         \"description\":\"Level-Up! Congratulations, you made Silver Level...How far can you go?!\",\n" +
                "         \"ordinal\":1,\n" +
                "         \"isAvailable\":true,\n" +
                "         \"reward\":{  \n" +
                "            \"points\":0,\n" +
                "            \"credits\":0,\n" +
                "            \"modifiers\":[  \n" +
                "\n" +
                "            ]\n" +
                "         }\n" +
                "      }\n" +
                "   }\n" +
                "}"

    }
}
