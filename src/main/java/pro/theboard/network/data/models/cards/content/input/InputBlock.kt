/*
 * Models an input card block whose one item list holds either answer content or result statistics,
 * depending on its type, and flattens the block to a Parcel. Two typed getters view that shared
 * list as one kind or the other by checking type, and each returns an empty list when the type
 * doesn't match. writeToParcel and the creator follow one field order: seven plain fields, a
 * flagged DataContent, then a flagged, size-prefixed list whose elements go through writeValue and
 * readValue.
 */
package pro.theboard.network.data.models.cards.content.input

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent
import pro.theboard.network.data.models.cards.content.ItemData
import pro.theboard.network.data.models.cards.content.ItemStatistic

data class InputBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override var type: ContentType = ContentType.INPUT,
    override val data: DataContent? = null,
    @SerializedName("card_block_items")
    override var items: List<ItemData>? = mutableListOf()
) : ContentBlock(), Parcelable {

    /**
     * For INPUT or INPUT_POLL this returns the same items list viewed as ItemContent, and any
     * other type gets a fresh empty list. For example, an INPUT_RESULT block yields an empty
     * itemsContent.
     */
    val itemsContent: List<ItemContent> get() {
        return if ( type == ContentType.INPUT || type == ContentType.INPUT_POLL) {
            items as List<ItemContent>
        } else {
            mutableListOf()
        }
    }

    /**
     * Only INPUT_RESULT exposes the items as ItemStatistic, while INPUT and INPUT_POLL blocks get
     * an empty list here, so callers use the getter that matches type.
     */
    val itemsStatistic: List<ItemStatistic> get() {
        return if ( type == ContentType.INPUT_RESULT) {
            items as List<ItemStatistic>
        } else {
            mutableListOf()
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeInt((if (optional) 1 else 0))
        writeInt(sortOrder)
        writeString(uuid)
        writeString(title)
        writeString(description)
        // The type is stored by name and restored with valueOf, so the name written here must
        // match a ContentType constant.
        writeString(type.name)
        if (data != null) {
            writeInt(1)
            data!!.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (items != null) {
            writeInt(1)
            writeInt(items!!.size)
            items!!.forEach {
                // writeValue puts a type marker ahead of each element, which lets readValue
                // rebuild the element without this code naming its concrete class.
                writeValue(it)
            }

        } else {
            writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InputBlock> =
            object : Parcelable.Creator<InputBlock> {
                override fun createFromParcel(source: Parcel): InputBlock =
                    InputBlock(
                        source.readInt(),
                        source.readInt() != 0,
                        source.readInt(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        ContentType.valueOf(source.readString()!!),
                        // each nullable value is preceded by a presence flag
                        if (source.readInt() != 0) DataContent.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) {
                            val size = source.readInt()
                            ArrayList<ItemData?>(size).apply {
                                repeat(size) {
                                    // readValue resolves the recorded class through ItemData's
                                    // class loader, and the count read above decides how many
                                    // elements are taken.
                                    add(source.readValue(ItemData::class.java.classLoader) as ItemData?)
                                }
                            } as List<ItemData>
                        } else null
                    )

                override fun newArray(size: Int): Array<InputBlock?> =
                    arrayOfNulls(size)
            }
    }
}
