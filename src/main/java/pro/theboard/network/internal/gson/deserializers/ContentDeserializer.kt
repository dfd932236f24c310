/*
 * Turns one card content block, given as a JSON object, into the matching ContentBlock subclass
 * when Gson calls deserialize. deserialize first reads the fields every block shares. It maps the
 * "type" string to a ContentType through parseTypeContent and then builds the block class for that
 * type. Blocks that carry settings get them from an info* helper, which reads the nested "data"
 * object, and every block gets its child items from readItems. The helpers hold no state and each
 * re-reads the same JsonObject, so the order of calls does not matter; missing optional keys are
 * replaced with fixed defaults such as 255 or 250.
 */
package pro.theboard.network.internal.gson.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.info.InfoBlock
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.data.models.cards.content.info.video.VideoBlock
import pro.theboard.network.data.models.cards.content.input.InputBlock
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.content.range.RangeBlock
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.content.upload.DataContent
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import java.lang.reflect.Type
import java.util.LinkedList

/**
 * Has no fields, so one instance can be reused for any number of deserialize calls.
 */
class ContentDeserializer : JsonDeserializer<ContentBlock> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ContentBlock {
        // A null element, JSON null, an array or a primitive skips parsing entirely and produces a
        // default InfoBlock instead of throwing.
        return if (json != null && json.isJsonObject) {
            val jsonObject = json.asJsonObject
            // optional, id and sort_order are read without a presence check, so every block object
            // must contain them with boolean or numeric values.
            val optional = jsonObject.get("optional").asBoolean
            val id = jsonObject.get("id").asInt
            val sort = jsonObject.get("sort_order").asInt
            // The key itself must be present, because isJsonNull is called on the result of get;
            // an explicit JSON null becomes an empty string. Description follows the same rule on
            // the next line.
            val title = if(jsonObject.get("title").isJsonNull) "" else jsonObject.get("title")?.asString?: ""
            val description = if(jsonObject.get("description").isJsonNull) "" else jsonObject.get("description")?.asString?: ""
            // An absent uuid becomes an empty string.
            val uuid = jsonObject.get("uuid")?.asString?: ""
            // Unrecognised type strings come back as INFO, so an unknown block still deserializes
            // as an InfoBlock with its items.
            val type = parseTypeContent(jsonObject)
            // Every branch passes the same common fields; only the data argument differs, and it
            // comes from the helper for that type. Those helpers return null when "data" is absent
            // or JSON null, except infoVideo.
            when (type) {
                ContentType.INFO -> InfoBlock(
                    id,
                    optional,
                    sort,
                    uuid,
                    title,
                    description,
                    type,
                    items = readItems(jsonObject),
                )

                ContentType.INPUT -> InputBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoInput(jsonObject),
                    items = readItems(jsonObject),
                )

                ContentType.SINGLE -> SingleBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoSingle(jsonObject),
                    items = readItems(jsonObject),
                )

                ContentType.MULTI -> MultiBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoMulti(jsonObject),
                    items = readItems(jsonObject),
                )

                // Yes/no, like/dislike and reaction blocks take no data object, only the shared
                // fields and items.
                ContentType.YESNO -> YesNoBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    items = readItems(jsonObject),
                )

                ContentType.RANGE -> RangeBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoRange(jsonObject),
                    items = readItems(jsonObject),
                )

                ContentType.RATING -> RatingBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoRating(jsonObject),
                    items = readItems(jsonObject),
                )
                // Upload settings come from infoUpload, which accepts two different key names for
                // the comment length limit.
                ContentType.UPLOAD -> UploadBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoUpload(jsonObject),
                    items = readItems(jsonObject),
                )
                ContentType.VOTE -> VoteBlock(
                    id,
                    optional,
                    sort,
                    uuid,
                    title,
                    description,
                    type,
                    items = readItems(jsonObject),
                )
                ContentType.REACTION -> ReactionBlock(
                    id,
                    optional,
                    sort,
                    uuid,
                    title,
                    description,
                    type,
                    items = readItems(jsonObject),
                )

                ContentType.IMAGE -> ImageBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoImage(jsonObject),
                    items = readItems(jsonObject),
                )
                // infoVideo always returns an object, so a video block without "data" gets a
                // default DataContent rather than null.
                ContentType.VIDEO -> VideoBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoVideo(jsonObject),
                    items = readItems(jsonObject),
                )
                else -> InputBlock(
                    id = id,
                    optional = optional,
                    sortOrder = sort,
                    uuid = uuid,
                    title = title,
                    description = description,
                    type = type,
                    data = infoInput(jsonObject),
                    items = readItems(jsonObject),
                )
            }

        } else {
            // Fallback for input that is not a JSON object; it uses InfoBlock's default
            // constructor values.
            InfoBlock()
        }
    }

    /**
     * Returns null unless "data" is present and not JSON null. An absent has_comment means false.
     */
    private fun infoUpload(jsonObject: JsonObject): DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            val hasComment = if (jsonObject.getAsJsonObject("data").has("has_comment")){
                jsonObject.getAsJsonObject("data").get("has_comment").asBoolean
            }else false

            // comment_max_chars wins when present and non-null; otherwise char_limit is used if
            // present and non-null; otherwise 255. For example {"char_limit":100} gives 100, and
            // {"comment_max_chars":null,"char_limit":null} gives 255.
            DataContent(
                has_comment = hasComment,
                comment_max_chars = if (jsonObject.getAsJsonObject("data").has("comment_max_chars") && !jsonObject.getAsJsonObject("data").get("comment_max_chars").isJsonNull){
                    jsonObject.getAsJsonObject("data").get("comment_max_chars").asInt
                }else if (jsonObject.getAsJsonObject("data").has("char_limit")){
                    if (!jsonObject.getAsJsonObject("data").get("char_limit").isJsonNull){
                        jsonObject.getAsJsonObject("data").get("char_limit").asInt
                    }else 255
                }else 255
            )
        } else null
    }

    /**
     * Builds the multi-choice settings. An absent has_custom_option means false.
     */
    private fun infoMulti(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.multi.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {

            val hasCustomOption = if (jsonObject.getAsJsonObject("data").has("has_custom_option")){
                jsonObject.getAsJsonObject("data").get("has_custom_option").asBoolean
            }else false

            pro.theboard.network.data.models.cards.content.multi.DataContent(
                has_custom_option = hasCustomOption,
                custom_option_max_chars = if (!jsonObject.getAsJsonObject("data").get("custom_option_max_chars").isJsonNull){
                    jsonObject.getAsJsonObject("data").get("custom_option_max_chars").asInt
                }else 255
            )
        } else null
    }

    /**
     * Like infoMulti, but has_custom_option is checked only for JSON null, not for presence, so
     * both keys must exist in "data". Null values become false and 255.
     */
    private fun infoSingle(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.single.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {

            val hasCustomOption = if (!jsonObject.getAsJsonObject("data").get("has_custom_option").isJsonNull){
                jsonObject.getAsJsonObject("data").get("has_custom_option").asBoolean
            }else false

            pro.theboard.network.data.models.cards.content.single.DataContent(
                has_custom_option = hasCustomOption,
                custom_option_max_chars = if (!jsonObject.getAsJsonObject("data").get("custom_option_max_chars").isJsonNull){
                    jsonObject.getAsJsonObject("data").get("custom_option_max_chars").asInt
                }else 255
            )
        } else null
    }

    /**
     * "type" must be present and be a string. Several wire names differ from the enum names:
     * choose_many maps to MULTI, choose_one to SINGLE, scale_range to RANGE and like_dislike to
     * VOTE.
     */
    private fun parseTypeContent(jsonObject: JsonObject): ContentType {
        return when (jsonObject.get("type").asString) {
            "choose_many" -> ContentType.MULTI
            "choose_one" -> ContentType.SINGLE
            "image" -> ContentType.IMAGE
            "info" -> ContentType.INFO
            "input" -> ContentType.INPUT
            "rating" -> ContentType.RATING
            "reaction" -> ContentType.REACTION
            "scale_range" -> ContentType.RANGE
            "upload" -> ContentType.UPLOAD
            "video" -> ContentType.VIDEO
            "like_dislike" -> ContentType.VOTE
            "yes_no" -> ContentType.YESNO
            else -> ContentType.INFO
        }
    }

    /**
     * image_url and orientation are both required strings once "data" is present.
     */
    private fun infoImage(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.info.image.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            pro.theboard.network.data.models.cards.content.info.image.DataContent(
                url = jsonObject.getAsJsonObject("data").get("image_url").asString,
                orientation = jsonObject.getAsJsonObject("data").get("orientation").asString,
            )
        } else null
    }

    /**
     * Builds rating settings; icons_set is required.
     */
    private fun infoRating(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.rating.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            // A missing show_comment_less_than becomes -1, and a missing comment_max_chars becomes
            // 255.
            pro.theboard.network.data.models.cards.content.rating.DataContent(
                iconTemplate = jsonObject.getAsJsonObject("data").get("icons_set").asString,
                show_comments_less_than = if (jsonObject.getAsJsonObject("data")?.get("show_comment_less_than") == null){
                    -1
                }else{
                    jsonObject.getAsJsonObject("data").get("show_comment_less_than").asInt
                },
                comment_max_chars = jsonObject.getAsJsonObject("data")?.get("comment_max_chars")?.asInt?: 255,
            )
        } else null
    }

    /**
     * Inside the run block, get and has act on the "data" object. The three labels and step, min
     * and max are required.
     */
    private fun infoRange(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.range.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            jsonObject.getAsJsonObject("data").run {
                // An absent has_comment means false. An absent comment_max_chars becomes 0 here,
                // unlike the 255 default used by the upload and rating helpers.
                pro.theboard.network.data.models.cards.content.range.DataContent(
                    maxLabel = get("max_label").asString,
                    minLabel = get("min_label").asString,
                    unitsLabel = get("units_label").asString,
                    has_comment = if (has("has_comment")) get("has_comment").asBoolean else false,
                    comment_max_chars = if (has("comment_max_chars")) get("comment_max_chars").asInt else 0,
                    step = jsonObject.getAsJsonObject("data").get("step").asInt,
                    min = jsonObject.getAsJsonObject("data").get("min").asInt,
                    max = jsonObject.getAsJsonObject("data").get("max").asInt,
                )
            }
        } else null
    }


    /**
     * Reads the free-text input settings. The "placeholder" key becomes the hint, and an absent
     * placeholder gives an empty hint.
     */
    private fun infoInput(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.input.DataContent? {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            val placeholder = if(jsonObject.getAsJsonObject("data").has("placeholder")) jsonObject.getAsJsonObject("data").get("placeholder").asString else ""
            // An absent max_chars gives 250, a different default from the 255 used by the other
            // helpers.
            val maxChars = if (!jsonObject.getAsJsonObject("data").has("max_chars") )  250
            else (jsonObject.getAsJsonObject("data").get("max_chars")?.asInt?: 250)
            pro.theboard.network.data.models.cards.content.input.DataContent(
                hint = placeholder,
                max_chars = maxChars
            )
        } else null
    }

    /**
     * The only helper with a non-null return type: when "data" is absent or null it builds a
     * default DataContent. When "data" is present, video_url is required.
     */
    private fun infoVideo(jsonObject: JsonObject): pro.theboard.network.data.models.cards.content.info.video.DataContent {
        return if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull) {
            jsonObject.getAsJsonObject("data").get("video_url")
            pro.theboard.network.data.models.cards.content.info.video.DataContent(
                url = jsonObject.getAsJsonObject("data").get("video_url").asString
            )
        } else pro.theboard.network.data.models.cards.content.info.video.DataContent()
    }

    /**
     * Missing card_block_items, or a value that is not an array, gives an empty list, so every
     * block always gets a non-null item list.
     */
    private fun readItems(jsonObject: JsonObject): List<ItemContent> {
        val items = LinkedList<ItemContent>()
        if (jsonObject.has("card_block_items") && jsonObject.get("card_block_items").isJsonArray) {
            // Each array element must be a JSON object with id, sort_order, title and uuid. Items
            // keep their array order; sort_order is stored but not used to reorder them.
            jsonObject.getAsJsonArray("card_block_items").map { it.asJsonObject }.forEach {
                items.add(
                    ItemContent(
                        id = it.get("id").asInt,
                        sortOrder = it.get("sort_order").asInt,
                        title = it.get("title").asString,
                        uuid = it.get("uuid").asString,
                    )
                )
            }
        }
        return items
    }

}
