/*
 * Holds the settings of a text-input block, a hint and a character limit, and round-trips them
 * through a Parcel with the hint first and then the limit.
 */
package pro.theboard.network.data.models.cards.content.input

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.DataBaseContent

/**
 * When the constructor is called without a limit, the limit defaults to 255.
 */
data class DataContent(
    @SerializedName("placeholdder")
    val hint: String? = null,
    val max_chars: Int = 255
) :
    DataBaseContent(), Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(hint)
        writeInt(max_chars)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataContent> =
            object : Parcelable.Creator<DataContent> {
                // The hint is read before the limit to mirror writeToParcel, and swapping the two
                // reads would misalign the parcel.
                override fun createFromParcel(source: Parcel): DataContent =
                    DataContent(source.readString(), source.readInt())

                override fun newArray(size: Int): Array<DataContent?> =
                    arrayOfNulls(size)
            }
    }
}
