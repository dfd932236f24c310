/*
 * Parcelable category holding an id and an optional name, written and read in the same order (id,
 * then name), so the two sides must change together. Creator rebuilds it from a parcel, and
 * @JvmField exposes CREATOR as the static field Android looks up.
 */
package pro.theboard.network.data.models.cards

import android.os.Parcel
import android.os.Parcelable

data class Category(
    val id: Int = 0,
    val name: String? = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Category> {

        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel.readInt(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        const val TAG = "cards_category"

        @JvmField
        val CREATOR: Parcelable.Creator<Category> = Creator()
    }
}
