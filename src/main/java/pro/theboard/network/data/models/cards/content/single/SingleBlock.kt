/*
 * Models one content block whose items list is read as a different element type depending on its
 * type field, and parcels it by hand. writeToParcel and the private constructor must keep the same
 * field order. The nullable data and items are each preceded by a 1/0 presence flag, and type
 * travels as its enum name.
 */
package pro.theboard.network.data.models.cards.content.single

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class SingleBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order") override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.SINGLE,
    override val data: DataContent? = null,
    @SerializedName("card_block_items") override var items: List<ItemData>? = arrayListOf(),
) : ContentBlock(), Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        ContentType.valueOf(parcel.readString()!!),
        if (parcel.readInt() != 0) DataContent.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) {
            val itemsSize = parcel.readInt()
            ArrayList<ItemData>(itemsSize).apply {
                for (i in 0 until itemsSize) {
                    // readValue needs ItemData's class loader to rebuild each element that
                    // writeValue wrote, and the cast expects every element to be an ItemData.
                    add(parcel.readValue(ItemData::class.java.classLoader) as ItemData)
                }
            }
        } else {
            null
        }
    )

    @Suppress("UNCHECKED_CAST")
    val itemsContent: List<ItemContent> get() {
        return if (type == ContentType.SINGLE || type == ContentType.SINGLE_POLL) {
            // The cast does not check the elements here, so a mismatched element fails only when
            // it is used as an ItemContent.
            items as List<ItemContent>
        } else {
            ArrayList()
        }
    }

    @Suppress("UNCHECKED_CAST")
    val itemsStatistic: ArrayList<ItemStatistic> get() {
        return if (type == ContentType.SINGLE_RESULT) {
            // This needs the list at runtime to be an ArrayList, as the parcel constructor and the
            // default value create; otherwise the cast throws.
            items as ArrayList<ItemStatistic>
        } else ArrayList()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(if (optional) 1 else 0)
        dest.writeInt(sortOrder)
        dest.writeString(uuid)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(type.name)
        // Writes presence flag 1 and then the nested fields, or only 0; the constructor branches
        // on the same flag.
        if (data != null) {
            dest.writeInt(1)
            data.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (items != null) {
            dest.writeInt(1)
            dest.writeInt(items!!.size)
            // writeValue tags each element with its type, so readValue can choose how to rebuild
            // it.
            items!!.forEach { dest.writeValue(it) }
        } else {
            dest.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SingleBlock> {
        override fun createFromParcel(parcel: Parcel) = SingleBlock(parcel)

        override fun newArray(size: Int) = arrayOfNulls<SingleBlock>(size)
    }
}
