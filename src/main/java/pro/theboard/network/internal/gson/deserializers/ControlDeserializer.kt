/*
 * Gson deserializer that builds a Control from a JSON object by reading "title" and "type". A
 * "promo" type yields an InfoControl with optional PromoControl data. Any other type yields a
 * BaseControl with type SUBMIT. Null or non-object input yields a default BaseControl.
 */
package pro.theboard.network.internal.gson.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.controls.ControlType
import pro.theboard.network.data.models.cards.controls.general.BaseControl
import pro.theboard.network.data.models.cards.controls.info.InfoControl
import pro.theboard.network.data.models.cards.controls.info.PromoControl

class ControlDeserializer : JsonDeserializer<Control> {

    override fun deserialize(jsonElement: JsonElement?,
                             typeOfT: Type?,
                             context: JsonDeserializationContext?): Control {
        // Null or non-object input skips parsing and falls through to the no-argument BaseControl.
        if (jsonElement != null && jsonElement.isJsonObject) {
            val jsonObject = jsonElement.asJsonObject
            // A missing "title" or "type" key makes get return null, so this line or
            // parseTypeControl throws instead of returning a default.
            val title = jsonObject.get("title").asString
            val type = parseTypeControl(jsonObject)
            return when (type) {
                ControlType.PROMO -> {
                    val data = promoControl(jsonObject)
                    InfoControl(type, title, data)
                }
                else -> BaseControl(type, title)
            }
        }
        return BaseControl()
    }

    private fun promoControl(jsonObject: JsonObject): PromoControl? {
        // A missing or null "data" yields null; a missing "promo_url" still
        // throws.
        val data = jsonObject.get("data")
        if (data != null && !data.isJsonNull) {
            val promoUrl = data.asJsonObject.get("promo_url").asString
            return PromoControl(promoUrl)
        }
        return null
    }

    private fun parseTypeControl(jsonObject: JsonObject): ControlType {

        // Only the exact string "promo" becomes PROMO; any other value, including "Promo", becomes
        // SUBMIT.
        return when (jsonObject.get("type").asString) {
            "promo" -> ControlType.PROMO
            else -> ControlType.SUBMIT
        }
    }
}
