/*
 * Holds one item of a content block and passes it through an Android Parcel. writeToParcel writes
 * id, sortOrder, title and uuid in that order, and CREATOR reads them back in the same order.
 */
package pro.theboard.network.data.models.cards.content

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ItemContent(

        override val id: Int = -1,
        @SerializedName("sort_order") val sortOrder: Int = 0,
        val title: String? = "",
        override val uuid: String? = ""

) : ItemData(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match createFromParcel exactly, because a Parcel has no field names;
     * reordering one side shifts every later value into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {

        writeInt(id)
        writeInt(sortOrder)
        writeString(title)
        writeString(uuid)

    }

    companion object {
        @JvmField
        final val CREATOR: Parcelable.Creator<ItemContent> =

                object : Parcelable.Creator<ItemContent> {
                    // Arguments are positional and follow the constructor order id, sortOrder,
                    // title, uuid, which is also the write order.
                    override fun createFromParcel(source: Parcel): ItemContent = ItemContent(
                            source.readInt(),
                            source.readInt(),
                            source.readString(),
                            source.readString()
                    )

                    override fun newArray(size: Int): Array<ItemContent?> = arrayOfNulls(size)
                }
    }

}
