/*
 * Describes one achievement with step counters and an optional nested completion date. It flattens
 * into a Parcel as seven strings, an availability flag, maxSteps, steps, a presence marker with
 * the nested date, and updatedOn last. createFromParcel reads the same sequence back, so both
 * methods must change together.
 */
package pro.theboard.network.data.models.gamification.achievement

import android.os.Parcel
import android.os.Parcelable

data class Achievement(
        val createdOn: String? = null,
        val description: String? = null,
        val notes: String? = null,
        val name: String? = null,
        val imgUrl: String? = null,
        val id: String? = null,
        val category: String? = null,
        val isAvailable: Boolean = false,
        val maxSteps: Int = 0,
        val steps: Int = 0,
        val actions: AchievementsDate? = null,
        val updatedOn: String? = null
): Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel){
            writeString(createdOn)
            writeString(description)
            writeString(notes)
            writeString(name)
            writeString(imgUrl)
            writeString(id)
            writeString(category)
            // The flag is stored as an Int, 1 or 0, and restored by readInt() != 0.
            writeInt(if (isAvailable) 1 else 0)
            writeInt(maxSteps)
            writeInt(steps)
            // A marker Int tells the reader whether nested fields follow: null actions writes only
            // 0, so createFromParcel reads 0, skips AchievementsDate and passes null.
            if (actions != null) {
                writeInt(1)
                // The nested date is written inline into the same parcel, so its string sits
                // between the marker and updatedOn.
                actions.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }
            writeString(updatedOn)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Achievement> {
        override fun createFromParcel(parcel: Parcel): Achievement {
            return Achievement(parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    if (parcel.readInt() != 0) AchievementsDate.CREATOR.createFromParcel(parcel) else null,
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<Achievement?> {
            return arrayOfNulls(size)
        }
    }
}
