/*
 * Holds the comment settings of an upload block: whether a comment is allowed and its character
 * limit, which defaults to 255. Equality and hashing use both fields. As a Parcelable, it writes
 * and reads the two values as ints in one fixed order.
 */
package pro.theboard.network.data.models.cards.content.upload

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.content.DataBaseContent

data class DataContent(
    val has_comment: Boolean = false,
    val comment_max_chars: Int = 255,
) : DataBaseContent(), Parcelable {
    /**
     * Reads in the same order writeToParcel writes: first the flag, where any nonzero int means
     * true, then the limit. Changing one order without the other swaps the fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt()
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataContent) return false

        if (has_comment != other.has_comment) return false
        if (comment_max_chars != other.comment_max_chars) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (has_comment) 1 else 0
        result = 31 * result + comment_max_chars
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (has_comment) 1 else 0)
        parcel.writeInt(comment_max_chars)
    }

    override fun describeContents(): Int {
        return 0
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
