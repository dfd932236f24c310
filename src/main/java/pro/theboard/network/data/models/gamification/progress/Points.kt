/*
 * Points holds three Int counters (completed, percent, required) and moves them through a Parcel
 * as three consecutive Ints. Progress embeds it as a nullable field.
 */
package pro.theboard.network.data.models.gamification.progress

import android.os.Parcel
import android.os.Parcelable

data class Points(
    val completed: Int = 0,
    val percent: Int = 0,
    val required: Int = 0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Points> {
            // The values are read in the order they were written: completed, then percent, then
            // required.
            override fun createFromParcel(parcel: Parcel): Points {
                return Points(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Points?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(completed)
        parcel.writeInt(percent)
        parcel.writeInt(required)
    }
}
