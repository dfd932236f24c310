/*
 * Represents an upload content block of a card with its id, sort order, texts, content type,
 * optional DataContent settings and a list of items. The type decides how the items are viewed:
 * itemsStatistic exposes them for UPLOAD_RESULT, and itemsContent does so for UPLOAD and
 * UPLOAD_POLL. Gson maps sort_order and card_block_items onto fields through @SerializedName. For
 * Parcelable transfer, writeToParcel and the Parcel constructor share one field order, with a
 * presence int before the nullable data and items.
 */
package pro.theboard.network.data.models.cards.content.upload

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class UploadBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.UPLOAD,
    override val data: DataContent? = null,
    @SerializedName("card_block_items")
    override var items: List<ItemData>? = ArrayList(),
) : ContentBlock(), Parcelable {

    /**
     * Reads fields in writeToParcel order. The type is restored by its enum name, so valueOf fails
     * if the stored name is not a ContentType constant.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        ContentType.valueOf(parcel.readString()!!),
        if (parcel.readInt() != 0) DataContent.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) parcel.let {
            // Items arrive as a count followed by that many values. A presence int of 0 before
            // them yields null rather than an empty list.
            val listSize = parcel.readInt()
            ArrayList<ItemData>(listSize).apply {
                for (i in 0 until listSize) {
                    // Each value is read with the class loader of ItemData so that its concrete
                    // class can be resolved, then cast to ItemData.
                    add(parcel.readValue(
                        ItemData::class.java.classLoader) as ItemData)
                }
            }
        } else null,
    ) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadBlock) return false

        if (id != other.id) return false
        if (optional != other.optional) return false
        if (sortOrder != other.sortOrder) return false
        if (uuid != other.uuid) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (type != other.type) return false
        if (data != other.data) return false
        return items == other.items
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (if (optional) 1 else 0)
        result = 31 * result + sortOrder
        result = 31 * result + (uuid?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        return result
    }

    /**
     * Only UPLOAD_RESULT returns the items list itself, through an unchecked cast, so elements are
     * not checked against ItemStatistic until they are used. Any other type gets a new empty list.
     */
    val itemsStatistic: List<ItemStatistic> get() {
        return when (type) {
            ContentType.UPLOAD_RESULT -> {
                items as List<ItemStatistic>
            }
            else -> {
                ArrayList()
            }
        }
    }

    /**
     * Same pattern as itemsStatistic, but for both UPLOAD and UPLOAD_POLL.
     */
    val itemsContent: List<ItemContent> get() {
        return when (type) {
            ContentType.UPLOAD, ContentType.UPLOAD_POLL -> {
                items as List<ItemContent>
            }
            else -> {
                ArrayList()
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Data is written inline through DataContent.writeToParcel rather than as a Parcelable with
     * its class name. That is why the constructor reads it back with createFromParcel directly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (optional) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(type.name)
        if (data != null) {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (items != null) {
            parcel.writeInt(1)
            parcel.writeInt(items!!.size)
            // writeValue tags each item with its type, which lets readValue rebuild it. The 1 and
            // the size written before the items must stay in that order.
            items!!.onEach { parcel.writeValue(it) }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<UploadBlock> {
        override fun createFromParcel(parcel: Parcel): UploadBlock {
            return UploadBlock(parcel)
        }

        override fun newArray(size: Int): Array<UploadBlock?> {
            return arrayOfNulls(size)
        }
    }
}
