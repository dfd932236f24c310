/*
 * Lets Gson read a value either from an object's "content_blocks" array or from the object itself,
 * while writing it exactly as the next adapter in line would. create finds the adapter that would
 * apply without this factory, plus a JsonElement adapter. The returned adapter first reads the
 * whole input into a tree, then chooses which part of it to hand to that delegate. Reading
 * therefore buffers the full value in memory before any binding. Writing applies no matching
 * transformation, so a value read out of content_blocks is written back without the wrapper
 * object. The wrapper is null-safe, so a JSON null never reaches the tree logic.
 */
package pro.theboard.network.internal.gson.adapters

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * create returns an adapter for every type it is asked about, so registering this factory affects
 * all types Gson resolves through it unless a factory ahead of it claims the type first.
 */
class CardsTypeAdapterFactory : TypeAdapterFactory {

    /**
     * Gson calls this while resolving an adapter for type; a new wrapper is built on each call and
     * captures the delegate and element adapters for that type.
     */
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        // Passing this factory skips it and yields the adapter that would be chosen next, so the
        // wrapper delegates instead of recursing back into itself.
        val delegateAdapter = gson.getDelegateAdapter(
            this,
            type
        )
        // Used only to buffer the raw input as a JsonElement tree, so its shape can be inspected
        // before binding.
        val elementAdapter = gson.getAdapter(JsonElement::class.java)

        return object : TypeAdapter<T>() {
            // Serialization passes through untouched; the nullSafe wrapper writes JSON null for a
            // null value before this method is reached.
            override fun write(out: JsonWriter, value: T) {
                delegateAdapter.write(out, value)
            }

            override fun read(incomming: JsonReader): T {
                // Consumes the entire value from the stream; the delegate then reads from this
                // tree through fromJsonTree, so the stream is never read twice.
                val incomingObject = elementAdapter.read(incomming)
                // Only objects can carry content_blocks; arrays and primitives go straight to the
                // delegate.
                return if (incomingObject.isJsonObject) {
                    // Example: {"content_blocks":{"a":1}} has a content_blocks that is not an
                    // array, so the whole object is bound as it is.
                    val jsonObject = incomingObject.asJsonObject
                    // Prefer the "content_blocks" array when present, fall back to the whole object
                    val jsonElement =
                        if (jsonObject.has("content_blocks") && jsonObject["content_blocks"].isJsonArray) {
                            // Example: {"content_blocks":[1,2],"n":3} read as List<Int> binds the
                            // array and yields [1,2], dropping the sibling field n.
                            jsonObject.getAsJsonArray("content_blocks")
                        } else {
                            // In this branch jsonElement, incomingObject and jsonObject are the
                            // same tree, which matters for the retry below.
                            incomingObject
                        }
                    // If binding the chosen element throws JsonSyntaxException, the object itself
                    // is tried instead; exceptions of any other type propagate.
                    try {
                        delegateAdapter.fromJsonTree(jsonElement)
                    } catch (error: JsonSyntaxException) {
                        // After an attempt on the array, this lets a T shaped like an object bind
                        // the outer fields. When the first attempt already used the whole object,
                        // this parses the same tree with the same delegate again, so it fails
                        // again and that exception leaves read uncaught.
                        delegateAdapter.fromJsonTree(jsonObject)
                    }

                } else {
                    // Top-level arrays reach this branch without any content_blocks check; the BLA
                    // sample below is one such case.
                    delegateAdapter.fromJsonTree(incomingObject)
                }
            }
        }.nullSafe()
    }

    companion object {
        /**
         * A one-element JSON array holding a card with its id, category, period and a list of
         * typed card_blocks (video, image, upload, scale_range, rating, input, like_dislike,
         * reaction), each with sort_order, data and card_block_items, plus a submit control. Its
         * key is card_blocks, not content_blocks, and its top level is an array, so read would
         * send it straight to the delegate through the non-object branch.
         */
        const val BLA = """[
    {
        "id": 14777,
        "type": "pole",
        "category_id": 0,
        "category" : {
            "id": 1,
            "name": "Transport LONG LONGLONGLONGLONGLONGLONGLONG END"
        },
        "category_title": "Transportation",
        "can_be_saved": false,
        "can_be_shared": false,
        "seen": false,
        "mandatory_to_response": false,
        "period_start": "2019-09-29T13:30:00+00:00",
        "period_end": "2019-09-29T13:30:00+00:00",
        "title": "Pole card",
        "description": "Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. rem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit. Assumendafacilis, hic ratione obcaecati Lorem ipsum dolor sit amet consectetur adipisicing elit Assumendafacilis, hic ratione obcaecati hic ratione obcaecati END",
        "card_blocks": [
            {
                "id": 340,
                "uuid": "8d3b99b6d18a",
                "type": "video",
                "sort_order": 1,
                "optional": false,
                "title": "string",
                "description": "string",
                "data": {
                    "video_url": "https://www.youtube.com/watch?v=8Xw7bfB4H8c"
                },
                "card_block_items": []
            },
            {
                "id": 0,
                "uuid": "8d3b99b6d18a",
                "type": "image",
                "sort_order": 0,
                "optional": false,
                "title": "string",
                "description": "string",
                "data": {
                    "image_url": "https://www.ripleys.com/wp-content/uploads/2018/11/koala-thumb-1140x630.jpg",
                    "orientation": "horizontal"
                },
                "card_block_items": []
            },
            {
                "id": 660,
                "uuid": "8d3b99b6d18a",
                "type": "upload",
                "sort_order": 5,
                "optional": false,
                "title": "Upload title",
                "description": "Upload description",
                "data": {
                    "comment_max_chars": 10,
                    "has_comment" : true
                },
                "card_block_items": []
            },
            {
                "id": 70,
                "uuid": "8d3b99b6d18a",
                "type": "scale_range",
                "sort_order": 6,
                "optional": false,
                "title": "string",
                "description": "string",
                "data": {
                    "min": 1,
                    "max": 3,
                    "step": 1,
                    "comment_max_chars": 10,
                    "has_comment" : true,
                    "min_label": "Min text",
                    "max_label": "Max text",
                    "units_label": "$"
                },
                "card_block_items": []
            },
            {
                "id": 90,
                "uuid": "8d3b99b6d18a",
                "type": "rating",
                "sort_order": 9,
                "optional": false,
                "title": "Numbers title",
                "description": "Numbers desc",
                "data": {
                    "icons_set": "numbers",
                    "show_comment_less_than" : 4,
                    "comment_max_chars": 10
                },
                "card_block_items": [
                    {
                        "id": 0,
                        "uuid": "8d3b9f9b6d18a",
                        "sort_order": 0,
                        "title": "1"
                    },
                    {
                        "id": 1,
                        "uuid": "8d3b939b6d18a",
                        "sort_order": 0,
                        "title": "n+1"
                    },
                    {
                        "id": 2,
                        "uuid": "8d3bz99b6d18a",
                        "sort_order": 0,
                        "title": "n+1"
                    },
                    {
                        "id": 3,
                        "uuid": "8d3b99bz6d18a",
                        "sort_order": 0,
                        "title": "n+1"
                    },
                    {
                        "id": 4,
                        "uuid": "8d3b99b6d1s8a",
                        "sort_order": 0,
                        "title": "n+1"
                    }
                ]
            },
            {
                "id": 80,
                "uuid": "8d3b99b6d18a",
                "type": "input",
                "sort_order": 10,
                "optional": false,
                "title": "title input",
                "description": "input desc",
                "data": {
                    "placeholder": "Comment text!",
                    "max_chars" : 10
                },
                "card_block_items": []
            },
            {
                
                "id": 10,
                "uuid": "8d3b99b6d18a",
                "type": "like_dislike",
                "sort_order": 11,
                "optional": false,
                "title": "like title",
                "description": "like desc",
                "data": {},
                "card_block_items": [
                    {
                        "id": 20,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": ":like:"
                    },
                    {
                        "id": 30,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": ":dislike:"
                    }
                ]
            },
            {
                "id": 230,
                "uuid": "8d3b99b6d18a",
                "type": "reaction",
                "sort_order": 12,
                "optional": false,
                "title": "Reactions title",
                "description": "Reactions desc",
                "data": {},
                "card_block_items": [
                    {
                        "id": 12,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": "'--?'"
                    },
                    {
                        "id": 13,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": "'asd'"
                    },
                    {
                        "id": 14,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": "'ds'"
                    },
                    {
                        "id": 15,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": "'sd'"
                    },
                    {
                        "id": 16,
                        "uuid": "8d3b99b6d18a",
                        "sort_order": 0,
                        "title": "'asd'"
                    }
                ]
            }
        ],
        "controls": [
            {
                "type": "submit",
                "title": "string",
                "data": {}
            }
        ]
    }]"""
    }
}
