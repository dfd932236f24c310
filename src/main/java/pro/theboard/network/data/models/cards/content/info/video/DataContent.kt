/*
 * Holds the video link of a video content block and carries it between Android components as one
 * nullable string in a Parcel, which the creator reads back in the same single-field order.
 */
package pro.theboard.network.data.models.cards.content.info.video

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    @SerializedName("video_url")
    val url: String? = ""
) : DataBaseContent(), Parcelable {

    override fun describeContents() = 0

    /**
     * Only the URL is written, and a null URL goes in as null and comes back as null from
     * readString.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataContent> =
            object : Parcelable.Creator<DataContent> {
                override fun createFromParcel(source: Parcel): DataContent =
                    DataContent(source.readString())

                override fun newArray(size: Int): Array<DataContent?> =
                    arrayOfNulls(size)
            }
    }
}
