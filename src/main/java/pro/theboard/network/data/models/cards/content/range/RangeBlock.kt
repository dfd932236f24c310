/*
 * Models a range-type content block of a card, parsed by Gson and carried between Android
 * components as a Parcelable. writeToParcel writes the scalar fields and the type's enum name,
 * then data and items, each behind a 1/0 presence flag. The Parcel constructor reads everything
 * back in that same order and hands the nested data to DataContent.CREATOR. itemsContent and
 * itemsStatistic give typed views of items that depend on type.
 */
package pro.theboard.network.data.models.cards.content.range

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class RangeBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.RANGE,
    override val data: DataContent? = null,
    @SerializedName("card_block_items")
    override var items: List<ItemData>? = ArrayList()
): ContentBlock(), Parcelable {
    companion object CREATOR : Parcelable.Creator<RangeBlock> {
        override fun createFromParcel(parcel: Parcel): RangeBlock {
            return RangeBlock(parcel)
        }

        override fun newArray(size: Int): Array<RangeBlock?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The type is rebuilt with valueOf, so a null name throws on the !! and an unknown name throws
     * inside valueOf.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        ContentType.valueOf(parcel.readString()!!),
        if (parcel.readInt() != 0) DataContent.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) {
            // Items are laid out as a count followed by one writeValue entry each, so two items
            // read as flag 1, count 2, then two values, loaded with ItemData's class loader.
            val length = parcel.readInt()
            val result = ArrayList<ItemData>(length)

            for (i in 0 until length) {
                result.add(parcel.readValue(ItemData::class.java.classLoader) as ItemData)
            }

            result
        } else null
    ) {
    }

    /**
     * Only RANGE and RANGE_POLL expose items as ItemContent; every other type gets a new empty
     * list.
     */
    val itemsContent: List<ItemContent> get() = if (type == ContentType.RANGE || type == ContentType.RANGE_POLL)
        items   as List<ItemContent> else ArrayList()

    /**
     * Only RANGE_RESULT exposes items as ItemStatistic; every other type gets a new empty list.
     */
    val itemsStatistic: List<ItemStatistic> get() = if (type == ContentType.RANGE_RESULT)
        items as List<ItemStatistic> else ArrayList()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(type.name)
        // The flag tells the constructor whether to call DataContent.CREATOR; data is written
        // inline with no class name, so the reader has to know its type.
        if (data != null) {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        // A null list is written as a single 0, while an empty list is written as 1 followed by a
        // count of 0, so null and empty stay distinct after reading.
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
}
