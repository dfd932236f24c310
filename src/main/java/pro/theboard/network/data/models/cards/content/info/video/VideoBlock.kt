/*
 * Models a video card block that Gson fills from JSON, using its own key names for the sort order
 * and the item list, and flattens it to a Parcel to pass between Android components. writeToParcel
 * and the creator must walk the fields in the same order: seven plain fields, then a flagged
 * DataContent, then a flagged, size-prefixed list of ItemContent. Adding or reordering a field
 * means changing both sides together.
 */
package pro.theboard.network.data.models.cards.content.info.video

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.ContentType
import pro.theboard.network.data.models.cards.content.ItemContent

data class VideoBlock(
    override val id: Int = -1,
    override val optional: Boolean = false,
    @SerializedName("sort_order")
    override val sortOrder: Int = 0,
    override val uuid: String? = "",
    override val title: String? = "",
    override val description: String? = "",
    override val type: ContentType = ContentType.VIDEO,
    override var data: DataContent? = null,
    @SerializedName("card_block_items")
    override val items: List<ItemContent>? = mutableListOf()
) : ContentBlock(), Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        // The boolean is stored as the int 1 or 0, and the reader treats any nonzero value as
        // true.
        writeInt((if (optional) 1 else 0))
        writeInt(sortOrder)
        writeString(uuid)
        writeString(title)
        writeString(description)
        // The enum is stored by its name, and the creator maps it back with valueOf, which throws
        // if the name matches no ContentType constant.
        writeString(type.name)
        if (data != null) {
            writeInt(1)
            data!!.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        // The list goes in as a flag, a count, then each item in order, so two items write 1, 2,
        // item, item; an empty list writes 1, 0 and comes back empty, not null.
        if (items != null) {
            writeInt(1)
            writeInt(items!!.size)
            items!!.forEach {
                it.writeToParcel(this, 0)
            }

        } else {
            writeInt(0)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoBlock> =
            object : Parcelable.Creator<VideoBlock> {
                override fun createFromParcel(source: Parcel): VideoBlock =
                    VideoBlock(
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
                            // The count both sizes the ArrayList and fixes how many items are
                            // read, which keeps the parcel position aligned for whatever follows.
                            val size = source.readInt()
                            ArrayList<ItemContent>(size).apply {
                                repeat(size) {
                                    add(ItemContent.CREATOR.createFromParcel(source))
                                }
                            }
                        } else null
                    )

                override fun newArray(size: Int): Array<VideoBlock?> =
                    arrayOfNulls(size)
            }
    }
}
