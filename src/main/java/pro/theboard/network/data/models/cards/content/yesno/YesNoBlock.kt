/*
 * Models a yes/no content block of a card, using the same JSON field names and Parcel layout as
 * the vote block. The block's type selects which typed view of the shared item list is exposed.
 * The parcel carries id, optional flag, sort order, three strings, the type name, data, and then
 * the items as a presence flag, a count and each value. createFromParcel reads these back in
 * exactly that order.
 */
package pro.theboard.network.data.models.cards.content.yesno

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.DataBaseContent
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

/**
 * As a data class, equality and copy cover all ten constructor fields, including the mutable type
 * and items.
 */
data class YesNoBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.YESNO,
    override val data: DataBaseContent? = null,
    @SerializedName("card_block_items")
    override var items: List<ItemData>? = mutableListOf()
) : ContentBlock(), Parcelable {

    // Items hold content entries only for yes/no and poll blocks
    val itemsContent: List<ItemContent> get() {
        return when {
            // Both the plain and the poll variant expose the same stored list as content. A
            // YESNO_RESULT block yields an empty list here.
            type == ContentType.YESNO || type == ContentType.YESNO_POLL -> items as List<ItemContent>
            else -> mutableListOf()
        }
    }

    // Items hold statistics only for result blocks
    val itemsStatistic: List<ItemStatistic> get() {
        return when {
            // Only YESNO_RESULT treats the items as statistics, so the other types report none.
            type == ContentType.YESNO_RESULT -> items as List<ItemStatistic>
            else -> mutableListOf()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(type.name)
        parcel.writeValue(data)
        // Null items write just 0. A non-empty list writes 1, the size and then every item, so two
        // items add four writes in all.
        if (items != null) {
            parcel.writeInt(1)
            parcel.writeInt(items!!.size)
            for (item in items!!) {
                parcel.writeValue(item)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<YesNoBlock> {
        /**
         * Reads must mirror writeToParcel one for one, because any shift would feed strings or
         * ints into the wrong fields. The type name must match a ContentType constant for valueOf
         * to succeed.
         */
        override fun createFromParcel(parcel: Parcel): YesNoBlock {
            return YesNoBlock(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                ContentType.valueOf(parcel.readString()!!),
                parcel.readValue(DataBaseContent::class.java.classLoader) as DataBaseContent?,
                if (parcel.readInt() != 0) ArrayList<ItemData>().apply {
                    // The count written before the items bounds this loop, so reading stops right
                    // after the last item.
                    for (i in 1..parcel.readInt()) {
                        add(parcel.readValue(ItemData::class.java.classLoader) as ItemData)
                    }
                } else null
            )
        }

        override fun newArray(size: Int): Array<YesNoBlock?> {
            return arrayOfNulls(size)
        }
    }

}
