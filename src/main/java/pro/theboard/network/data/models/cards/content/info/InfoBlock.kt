/*
 * Holds an info-type content block of a card, filled from JSON through Gson's SerializedName keys
 * and passed between Android components as a Parcelable. writeToParcel lays the fields down in one
 * fixed order, and the Parcel constructor reads them back in that same order. Any field that is
 * added, removed or moved must therefore change in both places. CREATOR hands unparcelling to that
 * constructor.
 */
package pro.theboard.network.data.models.cards.content.info

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.DataBaseContent
import pro.theboard.network.data.models.cards.content.ItemContent

data class InfoBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order") override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override val type: ContentType = ContentType.INFO,
    override val data: DataBaseContent? = null,
    @SerializedName("card_block_items") override val items: List<ItemContent>? = mutableListOf()
) : ContentBlock(),
    Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes. Any nonzero int becomes optional = true.
     * The type string must name a ContentType constant, or valueOf throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        ContentType.valueOf(parcel.readString()!!),
            parcel.readValue(DataBaseContent::class.java.classLoader) as DataBaseContent?,
            parcel.takeIf { it.readInt() != 0 }?.let { p ->
                val size = p.readInt()
                // The items section starts with a presence flag: 0 gives null items, and anything
                // else means a count follows. For example, flag 1 with count 2 yields a
                // two-element list, while flag 1 with count 0 yields an empty list rather than
                // null.
                ArrayList<ItemContent>(size).apply {
                    repeat(size) { add(ItemContent.CREATOR.createFromParcel(p)) }
                }
            }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeInt(id)
        writeInt(if (optional) 1 else 0)
        writeInt(sortOrder)
        writeString(uuid)
        writeString(title)
        writeString(description)
        writeString(type.name)
        // writeValue tags the value with its kind, and that tag also covers a null data, which is
        // why the constructor uses readValue with a class loader instead of a flag.
        writeValue(data)
        // Null and empty lists stay distinct: null writes a single 0, while a list writes 1, its
        // size, then each item's own fields.
        if (items != null) {
            writeInt(1)
            writeInt(items.size)
            items.forEach { it.writeToParcel(dest, 0) }
        } else {
            writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<InfoBlock> {
        override fun createFromParcel(parcel: Parcel): InfoBlock {
            return InfoBlock(parcel)
        }

        override fun newArray(size: Int): Array<InfoBlock?> {
            return arrayOfNulls(size)
        }
    }
}
