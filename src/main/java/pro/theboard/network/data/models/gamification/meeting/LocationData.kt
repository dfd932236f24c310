/*
 * Wraps a single address string so it can travel in an Android Parcel. writeToParcel writes only
 * that string, and CREATOR reads it back in the same order to rebuild the object.
 */
package pro.theboard.network.data.models.gamification.meeting

import android.os.Parcel
import android.os.Parcelable

data class LocationData(val address: String) : Parcelable {
    companion object {
        @JvmField
        var TAG = "gam_location_data"
        @JvmField
        var ADDRESS = "gam_address"

        @JvmField
        val CREATOR: Parcelable.Creator<LocationData> = object : Parcelable.Creator<LocationData> {
            override fun createFromParcel(parcel: Parcel): LocationData {
                // The non-null assertion throws if the parcel holds a null string here, which
                // writeToParcel never writes because address is non-null.
                return LocationData(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<LocationData?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
    }
}
