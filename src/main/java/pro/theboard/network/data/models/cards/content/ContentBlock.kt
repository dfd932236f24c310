/*
 * Declares the properties each concrete content block must supply, tying a ContentType to optional
 * ItemData items and an optional DataBaseContent payload.
 */
package pro.theboard.network.data.models.cards.content

abstract class ContentBlock {

    abstract val id: Int
    abstract val optional: Boolean
    abstract val sortOrder: Int
    abstract val uuid: String?
    abstract val title: String?
    abstract val description: String?
    abstract val type: ContentType
    abstract val items: List<ItemData>?
    abstract val data: DataBaseContent?


    companion object {
        const val IMAGE = "card_image_source"
        const val ID = "card_value_id"
    }


}
