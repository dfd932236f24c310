/*
 * Holds the settings for a free-text custom option on a multi-choice block and flattens them into
 * a Parcel as two ints, which CREATOR reads back in the same order.
 */
package pro.theboard.network.data.models.cards.content.multi

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
        val has_custom_option: Boolean = false,
        val custom_option_max_chars: Int = 255
) : DataBaseContent(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The boolean is stored as 1 or 0, and createFromParcel must read both ints in exactly this
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(if (has_custom_option) 1 else 0)
        writeInt(custom_option_max_chars)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataContent> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                DataContent(
                        readInt() != 0,
                        readInt()
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<DataContent>(size)
        }
    }
}
