/*
 * Holds the from and to strings of a mission's active window, parceled as two nullable strings.
 */
package pro.theboard.network.data.models.gamification.mission

import android.os.Parcel
import android.os.Parcelable

data class MissionActive (val from: String? = null,
                          val to: String? = null) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString())

    /**
     * This writes from and then to, the same positional order the secondary constructor reads
     * back. Mission calls this inline after its presence flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(from)
        parcel.writeString(to)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MissionActive> {
        override fun createFromParcel(parcel: Parcel): MissionActive {
            return MissionActive(parcel)
        }

        override fun newArray(size: Int): Array<MissionActive?> {
            return arrayOfNulls(size)
        }
    }
}
