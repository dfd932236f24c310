/*
 * Parcels a list of completed levels by writing a count followed by each CompletedLevel in turn.
 * CREATOR reads the count back and rebuilds that many entries through CompletedLevel's own
 * creator, so both sides also depend on CompletedLevel's field order.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.os.Parcel
import android.os.Parcelable

data class Levels(
    val completed: ArrayList<CompletedLevel>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size goes first so createFromParcel knows how many entries to read, and an empty
        // list writes only 0.
        parcel.writeInt(completed.size)
        completed.forEach { completedLevel ->
            completedLevel.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var TAG = "level_reward_tag"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Levels> {
            override fun createFromParcel(parcel: Parcel): Levels {
                val completedList: ArrayList<CompletedLevel> = ArrayList<CompletedLevel>()
                val number = parcel.readInt()
                // The range 0..number-1 runs number times, so a count of 0 runs it zero times and
                // gives an empty list.
                for (i in 0..number - 1) {
                    completedList.add(CompletedLevel.createFromParcel(parcel))
                }


                return Levels(completedList)
            }

            override fun newArray(size: Int): Array<Levels?> {
                return arrayOfNulls(size)
            }
        }
    }
}
