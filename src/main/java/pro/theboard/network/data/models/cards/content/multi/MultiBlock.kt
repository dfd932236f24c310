/*
 * A multi-choice content block whose item list is read either as choices or as statistics,
 * depending on its type. It is written to a Parcel and rebuilt from one field by field.
 * writeToParcel and CREATOR must keep the same order, with a 1/0 flag before each nullable nested
 * value telling the reader whether to read it.
 */
package pro.theboard.network.data.models.cards.content.multi

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class MultiBlock(
        override val id: Int = -1,
        override val optional: Boolean = false,
        @SerializedName("sort_order")
        override val sortOrder: Int = 0,
        override val uuid: String? = "",
        override val title: String? = "",
        override val description: String? = "",
        override var type: ContentType = ContentType.MULTI,
        override val data: DataContent? = null,
        @SerializedName("card_block_items")
        override var items: List<ItemData>? = ArrayList()
) : ContentBlock(), Parcelable {

    /**
     * Only the MULTI and MULTI_POLL types expose the items as choices, and any other type gets a
     * new empty list. The cast is unchecked, so element types are not verified here.
     */
    val itemsContent: List<ItemContent>
        get() = when (type) {
            ContentType.MULTI, ContentType.MULTI_POLL -> items as List<ItemContent>
            else -> ArrayList()
        }

    /**
     * For MULTI_RESULT the stored items are returned as an ArrayList of statistics, and every
     * other type gets an empty one.
     */
    val itemsStatistic: ArrayList<ItemStatistic>
        get() = when (type) {
            ContentType.MULTI_RESULT -> items as ArrayList<ItemStatistic>
            else -> ArrayList()
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int): Unit = with(parcel) {
        writeInt(id)
        writeInt(if (optional) 1 else 0)
        writeInt(sortOrder)
        writeString(uuid)
        writeString(title)
        writeString(description)
        // The enum travels as its name and is restored with valueOf, which throws if the name
        // matches no ContentType constant.
        writeString(type.name)
        writeInt(if (data != null) 1 else 0)
        data?.writeToParcel(parcel, 0)
        writeInt(if (items != null) 1 else 0)
        items?.let {
            // The count comes before the elements so the reader knows how many readValue calls to
            // make; for example, two items write 1, then 2, then two values.
            writeInt(it.size)
            it.forEach { item ->
                writeValue(item)
            }
        }
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<MultiBlock> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                MultiBlock(
                        readInt(),
                        readInt() != 0,
                        readInt(),
                        readString(),
                        readString(),
                        readString(),
                        ContentType.valueOf(readString()!!),
                        if (readInt() != 0) DataContent.CREATOR.createFromParcel(parcel) else null,
                        if (readInt() != 0) {
                            val readInt = readInt()
                            (0 until readInt).mapTo(ArrayList()) { readValue(ItemData::class.java.classLoader) as ItemData }
                        } else null
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<MultiBlock>(size)
        }
    }
}
