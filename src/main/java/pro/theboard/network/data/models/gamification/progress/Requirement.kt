/*
 * Requirement holds currentPoints and points as two Ints for Parcel transport. currentPoints is
 * declared var and can be changed after construction, while points cannot.
 */
package pro.theboard.network.data.models.gamification.progress

import android.os.Parcel
import android.os.Parcelable

data class Requirement(
    var currentPoints: Int = 0,
    val points: Int = 0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Requirement> {
            // The values are read in the order they were written: currentPoints, then points.
            override fun createFromParcel(parcel: Parcel): Requirement {
                return Requirement(
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Requirement?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(currentPoints)
        parcel.writeInt(points)
    }
}
