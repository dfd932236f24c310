/*
 * Lets Gson bind objects that carry their identifier as rss_item_id: each value is read into a
 * JsonElement tree, and for an object the rss_item_id value is copied as a string into an id
 * property before the type's normal adapter binds it. Writing goes straight to the normal adapter.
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

class RSSItemTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        val delegateAdapter = gson.getDelegateAdapter(this, type)
        val adapter = gson.getAdapter(JsonElement::class.java)
        return object : TypeAdapter<T>() {
            @Throws(java.io.IOException::class)
            override fun write(out: JsonWriter, value: T?) {
                delegateAdapter.write(out, value)
            }

            @Throws(java.io.IOException::class)
            override fun read(incomming: JsonReader): T? {
                val element: JsonElement = adapter.read(incomming)
                if (element.isJsonObject) {
                    val jsonObject = element.asJsonObject
                    if (jsonObject.has("rss_item_id")) {
                        // addProperty replaces any existing id; rss_item_id must be a JSON
                        // primitive, and a number such as 42 is stored as "42".
                        jsonObject.addProperty(
                            "id",
                            jsonObject.getAsJsonPrimitive("rss_item_id").asJsonPrimitive.asString
                        )
                    }
                    // On a JsonSyntaxException the same, already updated object is bound a second
                    // time.
                    return try {
                        delegateAdapter.fromJsonTree(element)
                    } catch (ex: JsonSyntaxException) {
                        delegateAdapter.fromJsonTree(jsonObject)
                    }
                } else {
                    return delegateAdapter.fromJsonTree(element)
                }
            }
        }.nullSafe()
    }

}
