/*
 * Holds an image URL and an orientation string as a block's data payload, and ImageBlock writes it
 * inline into its own Parcel. Both fields travel as strings, url first and then orientation.
 */
package pro.theboard.network.data.models.cards.content.info.image

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    @SerializedName("image_url")
    val url: String? = "",
    var orientation: String = ""
) : DataBaseContent(),
    Parcelable {

    /**
     * orientation is non-null, so the second string read must not be null, or the !! throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(url)
        writeString(orientation)
    }

    companion object CREATOR : Parcelable.Creator<DataContent> {
        override fun createFromParcel(parcel: Parcel): DataContent {
            return DataContent(parcel)
        }

        override fun newArray(size: Int): Array<DataContent?> {
            return arrayOfNulls(size)
        }
    }
}
