/*
 * Holds an image-type content block whose data is a DataContent, mapped from JSON by Gson and
 * moved between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * agree field for field and in order. Unlike InfoBlock, data is written as a presence flag
 * followed by DataContent's own fields, with no type tag, so the reader calls
 * DataContent.createFromParcel directly. CREATOR routes unparcelling to the constructor.
 */
package pro.theboard.network.data.models.cards.content.info.image

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent

/**
 * type is a var, so it can be reassigned after construction, and the current value is what gets
 * parcelled.
 */
data class ImageBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order") override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.IMAGE,
    override val data: DataContent? = null,
    @SerializedName("card_block_items") override val items: List<ItemContent>? = mutableListOf()
) : ContentBlock(),
    Parcelable {

    /**
     * Mirrors writeToParcel: three ints, three strings, the type name resolved through valueOf, a
     * flagged data section, then a flagged items section.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        ContentType.valueOf(parcel.readString()!!),
            parcel.takeIf { it.readInt() != 0 }?.let { DataContent.createFromParcel(it) },
            parcel.takeIf { it.readInt() != 0 }?.let { p ->
                val size = p.readInt()
                // Flag 0 gives null items; flag 1 with count n reads n items through ItemContent's
                // creator, so an empty list comes back empty, not null.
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
        // A leading 1 or 0 tells the reader whether DataContent's two strings follow; with 0,
        // nothing more is written for data.
        if (data != null) {
            writeInt(1)
            data.writeToParcel(dest, 0)
        } else {
            writeInt(0)
        }
        // Same layout as InfoBlock's items: a flag, then the size, then each item's fields.
        if (items != null) {
            writeInt(1)
            writeInt(items.size)
            items.forEach { it.writeToParcel(dest, 0) }
        } else {
            writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ImageBlock> {
        override fun createFromParcel(parcel: Parcel): ImageBlock {
            return ImageBlock(parcel)
        }

        override fun newArray(size: Int): Array<ImageBlock?> {
            return arrayOfNulls(size)
        }
    }
}
