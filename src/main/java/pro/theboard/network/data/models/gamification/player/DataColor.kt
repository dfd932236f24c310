/*
 * Holds a numeric target and an optional colour string, and flattens both into an Android Parcel
 * as target then colour. The Parcel constructor reads them back in that same order, so the two
 * must stay matched.
 */
package pro.theboard.network.data.models.gamification.player

import android.os.Parcel
import android.os.Parcelable

@KeepClassMembers
data class DataColor(
    val target: Int = 0,
    val color: String? = null
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Level nests this write inside its own parcel, right after a presence flag of 1.
        parcel.writeInt(target)
        parcel.writeString(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataColor> {
            override fun createFromParcel(parcel: Parcel): DataColor {
                return DataColor(parcel)
            }

            override fun newArray(size: Int): Array<DataColor?> {
                return arrayOfNulls(size)
            }
        }
    }
}
