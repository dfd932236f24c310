/*
 * Models a vote content block of a card, read from JSON by Gson and passed between Android
 * components as a Parcelable. The block's type decides whether its items are offered as content
 * entries or as statistics. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order and encoding.
 */
package pro.theboard.network.data.models.cards.content.vote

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
 * Every parameter has a default, so a block can be built with id -1, type VOTE and an empty item
 * list.
 */
class VoteBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.VOTE,
    override val data: DataBaseContent? = null,
    @SerializedName("card_block_items")
    override var items: List<ItemData>? = mutableListOf()
) : ContentBlock(), Parcelable {

    // Items hold content entries only for vote and poll blocks
    val itemsContent: List<ItemContent> get() {
        return when {
            // VOTE and VOTE_POLL return the stored list itself under the content element type. Any
            // other type, including VOTE_RESULT, gets a new empty list.
            type == ContentType.VOTE || type == ContentType.VOTE_POLL -> items as List<ItemContent>
            else -> mutableListOf()
        }
    }

    // Items hold statistics only for result blocks
    val itemsStatistic: List<ItemStatistic> get() {
        return when {
            type == ContentType.VOTE_RESULT -> items as List<ItemStatistic>
            else -> mutableListOf()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // The flag is written as 1 or 0 and restored by comparing the read int with 0.
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        // The enum goes out by name so that ContentType.valueOf can rebuild it on read.
        parcel.writeString(type.name)
        parcel.writeValue(data)
        // A leading 1 or 0 separates a null list from an empty one. Null writes only 0, while an
        // empty list writes 1 and then a size of 0.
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

    companion object CREATOR : Parcelable.Creator<VoteBlock> {
        override fun createFromParcel(parcel: Parcel): VoteBlock {
            return VoteBlock(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                ContentType.valueOf(parcel.readString()!!),
                parcel.readValue(DataBaseContent::class.java.classLoader) as DataBaseContent?,
                if (parcel.readInt() != 0) ArrayList<ItemData>().apply {
                    // For a count of 0 the range 1..0 is empty, so an empty list results. A count
                    // of 3 reads exactly three values.
                    for (i in 1..parcel.readInt()) {
                        add(parcel.readValue(ItemData::class.java.classLoader) as ItemData)
                    }
                } else null
            )
        }

        override fun newArray(size: Int): Array<VoteBlock?> {
            return arrayOfNulls(size)
        }
    }

}
