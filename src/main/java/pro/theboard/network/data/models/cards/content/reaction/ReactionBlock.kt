/*
 * Models a card's reaction block: the shared block fields, optional polymorphic DataBaseContent
 * and a list of items, with Gson names for JSON. Being a data class, its equals, hashCode and copy
 * cover all nine constructor properties. writeToParcel and CREATOR.createFromParcel move it
 * through an Android Parcel and must agree on field order. Unlike the rating block, data goes
 * through writeValue and readValue.
 */
package pro.theboard.network.data.models.cards.content.reaction

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.DataBaseContent
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class ReactionBlock(

    override val id: Int = -1,

    override val optional: Boolean = false,

    @SerializedName(value = "sort_order")
    override val sortOrder: Int = 0,

    override val uuid: String? = "",

    override val title: String? = "",

    override val description: String? = "",

    override var type: ContentType = ContentType.REACTION,

    override val data: DataBaseContent? = null,

    @SerializedName(value = "card_block_items")
    override var items: List<ItemData>? = arrayListOf()

)
    : ContentBlock(), Parcelable {

    /**
     * For REACTION and REACTION_POLL this returns items cast to ItemContent without converting the
     * elements; other types get an empty list.
     */
    val itemsContent: List<ItemContent> get() = if(type == ContentType.REACTION || type == ContentType.REACTION_POLL)items as List<ItemContent> else arrayListOf()
    /**
     * The counterpart for REACTION_RESULT, where the items are treated as statistics; other types
     * get an empty list.
     */
    val itemsStatistic: List<ItemStatistic> get() = if(type == ContentType.REACTION_RESULT)items as List<ItemStatistic> else arrayListOf()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(type.name)
        // writeValue records the value's kind and contents, or a null marker, so the reader can
        // rebuild whichever DataBaseContent subtype was written without knowing it in advance.
        parcel.writeValue(data)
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

    companion object CREATOR : Parcelable.Creator<ReactionBlock> {
        override fun createFromParcel(parcel: Parcel): ReactionBlock {
            // Reads fields in writeToParcel's order. valueOf throws on an unknown enum name, and
            // readValue uses DataBaseContent's class loader to rebuild the concrete class of data.
            return ReactionBlock(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                ContentType.valueOf(
                    parcel.readString()!!
                ),
                parcel.readValue(
                    DataBaseContent::class.java.classLoader
                ) as DataBaseContent?,
                if(parcel.readInt() != 0)
                    arrayListOf<ItemData>().apply {
                        repeat(parcel.readInt()) {
                            // Each item is read with ItemData's class loader. A null value is
                            // skipped, so the list can end up shorter than the written count.
                            parcel.readValue(ItemData::class.java.classLoader)?.apply {
                                add(this as ItemData)
                            }
                        }
                    }
                else null
            )
        }

        override fun newArray(size: Int): Array<ReactionBlock?> {
            return arrayOfNulls(size)
        }
    }
}
