/*
 * Holds one completed gamification level as nullable fields and passes it between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the same order:
 * five strings, ordinal, a reward presence flag and then the reward, then updatedOn. getColor maps
 * the level id to a fixed badge color.
 */
package pro.theboard.network.data.models.gamification.rewards

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

data class CompletedLevel(
    val createdOn: String? = null,
    val description: String? = null,
    val id: String? = null,
    val imgUrl: String? = null,
    val name: String? = null,
    val ordinal: Int = 0,
    val reward: Reward? = null,
    val updatedOn: String? = null
) : Parcelable {

    fun getColor(): Int{
        // The match on id is exact and case-sensitive, so a null id or an unknown one such as
        // "Bronze" gets the grey default.
        return when(id){
            "bronze" -> {
                Color.parseColor("#BE7E40")
            }
            "silver" -> {
                Color.parseColor("#898989")
            }
            "gold" -> {
                Color.parseColor("#E7C53C")
            }
            "platinum" -> {
                Color.parseColor("#584f3f")
            }
            else -> {
                Color.parseColor("#757575")
            }

        }
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdOn)
        parcel.writeString(description)
        parcel.writeString(id)
        parcel.writeString(imgUrl)
        parcel.writeString(name)
        parcel.writeInt(ordinal)
        // presence marker followed by the reward itself
        if (reward != null) {
            // Flag 1 tells createFromParcel to read a Reward next, while 0 means the reward is
            // null and the next value is updatedOn.
            parcel.writeInt(1)
            parcel.writeParcelable(reward, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(updatedOn)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CompletedLevel> {
        override fun createFromParcel(parcel: Parcel): CompletedLevel {
            // Arguments are read by position in the order writeToParcel wrote them, so changing
            // one side without the other shifts every later field.
            return CompletedLevel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readParcelable<Reward>(Reward::class.java.classLoader) else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CompletedLevel?> {
            return arrayOfNulls(size)
        }
    }
}
