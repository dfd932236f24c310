/*
 * Holds the settings of a range card block (lower and upper bounds with their labels, a step, a
 * units label and comment options) as parsed by Gson, and carries them between Android components
 * as a Parcelable. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them: int, string, int, string, int, string, int flag, int.
 */
package pro.theboard.network.data.models.cards.content.range

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    val max: Int = 0,
    @SerializedName("max_label")
    val maxLabel: String? = "",
    val min: Int = 0,
    @SerializedName("min_label")
    val minLabel: String? = "",
    @SerializedName("show_comments_less")
    val step: Int = 0,
    @SerializedName("units_label")
    val unitsLabel: String? = "",
    val has_comment: Boolean = false,
    val comment_max_chars: Int = 255
): DataBaseContent(), Parcelable {
    /**
     * Named CREATOR so Android's Parcelable machinery finds it, and RangeBlock also calls it
     * directly when reading its nested data.
     */
    companion object CREATOR : Parcelable.Creator<DataContent> {
        override fun createFromParcel(parcel: Parcel): DataContent {
            return DataContent(parcel)
        }

        override fun newArray(size: Int): Array<DataContent?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the values back in writeToParcel's order; has_comment arrives as an int, and any
     * non-zero value counts as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(max)
        parcel.writeString(maxLabel)
        parcel.writeInt(min)
        parcel.writeString(minLabel)
        parcel.writeInt(step)
        parcel.writeString(unitsLabel)
        // Stored as 1 or 0 because the Parcel constructor decodes it with != 0.
        parcel.writeInt(if (has_comment) 1 else 0)
        parcel.writeInt(comment_max_chars)
    }
}
