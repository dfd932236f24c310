/*
 * Describes one achievement with its steps, progress and reward, and lets Android pass it between
 * components as a Parcel. writeToParcel writes each field in constructor order, and
 * createFromParcel reads them back in that same order, so the two must change together.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.os.Parcel
import android.os.Parcelable

data class CompletedAchievements(
    val createdOn: String? = null,
    val id: String? = null,
    val isAvailable: Boolean = false,
    val maxSteps: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val imgUrl: String? = null,
    val progress: RewerdsProgress? = null,
    val reward: Reward? = null,
    val steps: Int = 0,
    val updatedOn: String? = null
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdOn)
        parcel.writeString(id)
        // Booleans go out as 1 or 0; the reader treats any nonzero int as true.
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeInt(maxSteps)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(imgUrl)
        // A 1 or 0 flag comes before each nullable nested object, so the reader knows whether a
        // parcelable follows before it calls readParcelable.
        parcel.writeInt(if (progress != null) 1 else 0)
        progress?.let { parcel.writeParcelable(it, 0) }
        parcel.writeInt(if (reward != null) 1 else 0)
        reward?.let { parcel.writeParcelable(it, 0) }
        parcel.writeInt(steps)
        parcel.writeString(updatedOn)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CompletedAchievements> {
        override fun createFromParcel(parcel: Parcel): CompletedAchievements {
            // Arguments are positional and must match the write order exactly; reordering one
            // would shift every later field.
            return CompletedAchievements(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readParcelable<RewerdsProgress>(RewerdsProgress::class.java.classLoader) else null,
                if (parcel.readInt() != 0) parcel.readParcelable<Reward>(Reward::class.java.classLoader) else null,
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CompletedAchievements?> {
            return arrayOfNulls(size)
        }
    }
}
