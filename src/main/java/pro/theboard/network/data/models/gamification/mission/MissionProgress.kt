/*
 * Pairs a mission's overall percent with the objective counts, which Gson reads from the JSON key
 * objectives into progressData. Both are parceled so that Mission can embed them.
 */
package pro.theboard.network.data.models.gamification.mission

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MissionProgress (
        @SerializedName("objectives")
        val progressData: MissionProgressValue? = null,
        val percent: Int = 0
) : Parcelable {
    /**
     * A leading 0 means progressData was null and only percent follows; a 1 means three objective
     * ints come before percent.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt().let { if (it == 0) null else MissionProgressValue.createFromParcel(parcel) },
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (progressData != null) {
            parcel.writeInt(1)
            progressData.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // The layout is flag, then the optional objective ints, then percent. For example, 2 of 4
        // objectives at 50 and 60 overall is written as 1, 2, 50, 4, 60.
        parcel.writeInt(percent)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MissionProgress> {
        override fun createFromParcel(parcel: Parcel): MissionProgress {
            return MissionProgress(parcel)
        }

        override fun newArray(size: Int): Array<MissionProgress?> {
            return arrayOfNulls(size)
        }
    }
}
