/*
 * Holds the settings of a rating block and moves them through an Android Parcel: the icon set
 * name, a show-comments threshold that defaults to -1 and a comment length limit that defaults to
 * 255. The three fields are written and read in one fixed order.
 */
package pro.theboard.network.data.models.cards.content.rating

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    @SerializedName(value = "icons_set")
    val iconTemplate: String? = "",
    val show_comments_less_than:Int = -1,
    val comment_max_chars:Int = 255
): DataBaseContent(),Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iconTemplate)
        parcel.writeInt(show_comments_less_than)
        parcel.writeInt(comment_max_chars)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataContent> {
        /**
         * Reads in the order writeToParcel wrote: the string first, then the two ints. RatingBlock
         * calls this directly after reading its presence flag.
         */
        override fun createFromParcel(parcel: Parcel): DataContent {
            return DataContent(
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt())
        }

        override fun newArray(size: Int): Array<DataContent?> {
            return arrayOfNulls(size)
        }
    }

}
