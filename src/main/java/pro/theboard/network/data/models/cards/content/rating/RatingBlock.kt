/*
 * Models a card's rating block: the shared block fields, optional DataContent settings and a list
 * of items, with Gson names for JSON. One items list holds different element kinds depending on
 * type, and itemsContent and itemsStatistic pick the view that matches. writeToParcel flattens the
 * block into an Android Parcel and CREATOR.createFromParcel rebuilds it, so both must keep the
 * same field order. Flags of 1 or 0 mark whether data and items are present.
 */
package pro.theboard.network.data.models.cards.content.rating

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

class RatingBlock(

        override val id: Int = -1,

        override val optional: Boolean = false,

        @SerializedName(value = "sort_order")
        override val sortOrder: Int = 0,

        override val uuid: String? = "",

        override val title: String? = "",

        override val description: String? = "",

        override var type: ContentType = ContentType.RATING,

        override val data: DataContent? = null,

        @SerializedName(value = "card_block_items")
        override var items: List<ItemData>? = arrayListOf(),
): ContentBlock(), Parcelable{

    /**
     * For RATING and RATING_POLL this returns the items list cast to ItemContent, and every other
     * type gets an empty list. The cast does not convert elements, so the list holds whatever was
     * parsed or read from a parcel.
     */
    val itemsContent: List<ItemContent> get() = if(type == ContentType.RATING || type == ContentType.RATING_POLL)items as List<ItemContent> else arrayListOf()
    /**
     * The counterpart for RATING_RESULT, where the items are treated as statistics; other types
     * get an empty list.
     */
    val itemsStatistic: List<ItemStatistic> get() = if(type == ContentType.RATING_RESULT)items as List<ItemStatistic> else arrayListOf()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(type.name)
        // After a flag of 1, DataContent writes its own fields inline with no class name, and 0
        // marks null. The reader must therefore call DataContent.createFromParcel directly.
        data?.apply {
            parcel.writeInt(1)
            writeToParcel(parcel,0)
        }?:run{
            parcel.writeInt(0)
        }
        items?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.size)
            forEach {
                parcel.writeValue(it)
            }
        }?:run{parcel.writeInt(0)}
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RatingBlock> {
        /**
         * Reads in writeToParcel's order. valueOf needs the enum name written there and throws on
         * an unknown name.
         */
        override fun createFromParcel(parcel: Parcel): RatingBlock {
            return RatingBlock(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                ContentType.valueOf(
                    parcel.readString()!!
                ),
                if(parcel.readInt() != 0)DataContent.createFromParcel(parcel)else null,
                if(parcel.readInt() != 0)
                    arrayListOf<ItemData>().apply {
                        // The item count follows the flag. A null value read back is skipped, so a
                        // list that had null entries comes back shorter.
                        repeat(parcel.readInt()) {
                            parcel.readValue(ItemData::class.java.classLoader)?.apply {
                                add(this as ItemData)
                            }
                        }
                    }
                else null
            )
        }

        override fun newArray(size: Int): Array<RatingBlock?> {
            return arrayOfNulls(size)
        }
    }
}
