/*
 * Holds a required id and name and flattens them into a Parcel in that order, with the Parcel
 * constructor reading them back in the same order.
 */
package pro.theboard.network.data.models.gamification.player

import android.os.Parcel
import android.os.Parcelable

@KeepClassMembers
data class Path(
    val id: String,
    val name: String
) : Parcelable {
    /**
     * Both properties are non-null, so the strings written are never null; the !! makes reading
     * throw if a parcel holds a null string here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Path> {
            override fun createFromParcel(parcel: Parcel): Path {
                return Path(parcel)
            }

            override fun newArray(size: Int): Array<Path?> {
                return arrayOfNulls(size)
            }
        }

        @JvmField
        var TAG = "gam_region"
    }
}
