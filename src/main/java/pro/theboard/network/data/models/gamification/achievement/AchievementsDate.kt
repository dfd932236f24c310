/*
 * Wraps one optional completion date string and parcels it as a single string that
 * createFromParcel reads back; Achievement writes it inline after its own presence marker.
 */
package pro.theboard.network.data.models.gamification.achievement

import android.os.Parcel
import android.os.Parcelable

data class AchievementsDate(
        val completedOn: String? = null
): Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(completedOn)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AchievementsDate> {
        override fun createFromParcel(parcel: Parcel): AchievementsDate {
            return AchievementsDate(parcel.readString())
        }

        override fun newArray(size: Int): Array<AchievementsDate?> {
            return arrayOfNulls(size)
        }
    }
}
