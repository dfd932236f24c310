/*
 * Stores one objective tally of completed, percent and required counts, parceled as three ints.
 */
package pro.theboard.network.data.models.gamification.mission

import android.os.Parcel
import android.os.Parcelable

data class MissionProgressValue (
        var completed: Int = 0,
        val percent: Int = 0,
        val required: Int = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt())

    /**
     * Written as completed, percent, required, the order the secondary constructor reads. These
     * are non-null ints, so no presence flag is needed.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(completed)
        parcel.writeInt(percent)
        parcel.writeInt(required)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MissionProgressValue> {
        override fun createFromParcel(parcel: Parcel): MissionProgressValue {
            return MissionProgressValue(parcel)
        }

        override fun newArray(size: Int): Array<MissionProgressValue?> {
            return arrayOfNulls(size)
        }
    }
}
