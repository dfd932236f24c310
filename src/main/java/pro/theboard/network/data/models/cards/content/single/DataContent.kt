/*
 * Carries a custom-option flag and a character limit (255 by default) and parcels them by hand:
 * writeToParcel writes two ints, and the private constructor, reached through CREATOR, reads them
 * back in the same order.
 */
package pro.theboard.network.data.models.cards.content.single

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    val has_custom_option: Boolean = false,
    val custom_option_max_chars: Int = 255
) : DataBaseContent(), Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Boolean travels as an int; on reading, any nonzero value becomes true.
        dest.writeInt(if (has_custom_option) 1 else 0)
        dest.writeInt(custom_option_max_chars)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataContent> {
        override fun createFromParcel(parcel: Parcel) = DataContent(parcel)

        override fun newArray(size: Int) = arrayOfNulls<DataContent>(size)
    }
}
