/*
 * Team is a value object that can be passed between Android components through a Parcel:
 * writeToParcel writes the seven fields in declaration order, and CREATOR reads them back in that
 * same order.
 */
package pro.theboard.network.data.models.gamification.player

import android.os.Parcel
import android.os.Parcelable

data class Team(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val isAvailable: Boolean = false,
    val createdOn: String,
    val updatedOn: String,
    val category: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Team> {
            // Each read must match writeToParcel in type and position. The `!!` on createdOn and
            // updatedOn holds because the constructor never lets those two be null when they are
            // written.
            override fun createFromParcel(parcel: Parcel): Team {
                return Team(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Team?> {
                return arrayOfNulls(size)
            }
        }

        @JvmField
        var TAG: String = "gam_team"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeString(createdOn)
        parcel.writeString(updatedOn)
        parcel.writeString(category)
    }
}
