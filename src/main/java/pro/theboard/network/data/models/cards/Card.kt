/*
 * Card is a Gson-mapped card model that also implements Parcelable by hand. writeToParcel writes
 * every field in a fixed order. Each nullable object or list is preceded by a 1/0 presence flag,
 * and each list also writes its size. Creator.createFromParcel reads the values back in the same
 * order, so both methods must change together. Content blocks and controls go through
 * writeValue/readValue, while image and video blocks use their own writeToParcel and CREATOR.
 */
package pro.theboard.network.data.models.cards

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.data.models.cards.content.info.video.VideoBlock
import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.responce.CardResponse

/**
 * Every constructor parameter has a default, so a Card can be built with no arguments. An unset id
 * stays -1.
 */
data class Card(
    @SerializedName("can_be_saved") val canBeSaved: Boolean = false,
    @SerializedName("can_be_shared") val canBeShared: Boolean = false,
    val category: Category? = null,
    val description: String? = "",
    val id: Int = -1,
    @SerializedName("mandatory_to_response") val mandatoryToResponse: Boolean = false,
    @SerializedName("period_end") val periodEnd: String? = "",
    @SerializedName("period_start") val periodStart: String? = "",
    val seen: Boolean = false,
    val title: String? = "",
    val type: String? = "",
    @SerializedName("card_blocks") val contentBlocks: ArrayList<ContentBlock>? = null,
    var results: CardResponse? = null,
    val controls: ArrayList<Control>? = null,
    var imageContent: ArrayList<ImageBlock>? = null,
    var videoContent: ArrayList<VideoBlock>? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are stored as ints because Creator reads them back with readInt() != 0, so any
        // nonzero value reads as true.
        parcel.writeInt(if (canBeSaved) 1 else 0)
        parcel.writeInt(if (canBeShared) 1 else 0)
        // Writes flag 1 followed by the category's own fields, or flag 0 alone. Creator reads this
        // flag before calling Category.CREATOR.
        category?.let {
            parcel.writeInt(1)
            category.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(description)
        parcel.writeInt(id)
        parcel.writeInt(if (mandatoryToResponse) 1 else 0)
        parcel.writeString(periodEnd)
        parcel.writeString(periodStart)
        parcel.writeInt(if (seen) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(type)

        // A list of two blocks writes 1, 2 and then both values. A null list writes only 0. An
        // empty list writes 1, 0 and is read back as an empty list, not null.
        contentBlocks?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // writeValue stores a type tag with each block so that readValue can rebuild it. An
            // element type that Parcel cannot write throws at runtime.
            it.forEach { block ->
                parcel.writeValue(block)
            }
        } ?: parcel.writeInt(0)

        results?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        controls?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { block ->
                parcel.writeValue(block)
            }
        } ?: parcel.writeInt(0)

        // Image and video blocks are written without a type tag, so the reader must call
        // ImageBlock.CREATOR and VideoBlock.CREATOR directly.
        imageContent?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { block ->
                block.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)

        videoContent?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { block ->
                block.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
    }

    /**
     * Arguments are read positionally in exactly the order writeToParcel wrote them. Swapping any
     * two reads shifts every later value onto the wrong field.
     */
    class Creator : Parcelable.Creator<Card> {
        override fun createFromParcel(parcel: Parcel): Card {
            return Card(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) Category.CREATOR.createFromParcel(parcel) else null, // category
                parcel.readString(), // description
                parcel.readInt(), // id
                parcel.readInt() != 0, // mandatoryToResponse
                parcel.readString(), // periodEnd
                parcel.readString(), // periodStart
                parcel.readInt() != 0, // seen
                parcel.readString(), // title
                parcel.readString(), // type
                if (parcel.readInt() != 0) {
                    // The size is read before the elements and is used as the list's initial
                    // capacity.
                    val size = parcel.readInt()
                    val list: ArrayList<ContentBlock> = ArrayList(size)
                    for (i in 0 until size) {
                        // readValue uses ContentBlock's class loader, and the cast throws if the
                        // stored value is not a ContentBlock.
                        list.add(
                            parcel.readValue(ContentBlock::class.java.classLoader) as ContentBlock
                        )
                    }
                    list
                } else {
                    null
                }, // card blocks
                if (parcel.readInt() != 0) CardResponse.CREATOR.createFromParcel(parcel) else null, //results
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val controls: ArrayList<Control> = ArrayList(size)
                    for (i in 0 until size) {
                        controls.add(parcel.readValue(Control::class.java.classLoader) as Control)
                    }
                    controls
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val list: ArrayList<ImageBlock> = ArrayList(size)
                    for (i in 0 until size) {
                        list.add(ImageBlock.CREATOR.createFromParcel(parcel))
                    }
                    list
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val list: ArrayList<VideoBlock> = ArrayList(size)
                    for (i in 0 until size) {
                        list.add(VideoBlock.CREATOR.createFromParcel(parcel))
                    }
                    list
                } else {
                    null
                }
            )
        }

        override fun newArray(size: Int): Array<Card?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val TAG = "fd_card"
        const val ID = "card_value_id"
        const val ANALYTIC = "card_analytic_event"
        const val ANALYTIC_PAYLOAD = "card_analytic_event_payload"
        const val IMAGE = "card_image_source"

        @JvmField
        val CREATOR: Parcelable.Creator<Card> = Creator()
    }
}
