/*
 * Holds one filter category's id, name and selection flag, and lets it travel through a Parcel.
 * Identity rests on id alone, so categories with the same id but different names or selection are
 * equal and hash alike.
 */
package pro.theboard.common.fragments.adapter.filter

import android.os.Parcel
import android.os.Parcelable

data class FilterCategory(var id: Int = -1, val name: String = "", var isSelected: Boolean = true) : Parcelable {
    override fun hashCode(): Int {
        return id
    }

    // Categories are equal when their ids match
    override fun equals(other: Any?): Boolean {
        return other != null && other is FilterCategory && other.hashCode() == this.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<FilterCategory> {
        override fun createFromParcel(`in`: Parcel): FilterCategory {
            // Reads fields in the order writeToParcel writes them: id, name, then the selection
            // flag stored as 1 or 0.
            return FilterCategory(`in`.readInt(), `in`.readString(), `in`.readInt() != 0)
        }

        override fun newArray(size: Int): Array<FilterCategory?> {
            return arrayOfNulls(size)
        }
    }
}
