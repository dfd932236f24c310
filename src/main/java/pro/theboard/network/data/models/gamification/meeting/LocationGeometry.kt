/*
 * Carries an optional coordinate list and an optional type string, parcels them for Android, and
 * formats a two-value list as text. writeToParcel and CREATOR.createFromParcel share one layout: a
 * presence flag, then the list size and each double, then the type.
 */
package pro.theboard.network.data.models.gamification.meeting

import android.os.Parcel
import android.os.Parcelable

data class LocationGeometry(val coordinates: List<Double>? = null, val type: String? = null) : Parcelable {

    companion object {
        @JvmField
        var TAG = "gem_location_geometry"
        @JvmField
        var COORDINATES = "gem_coordinates"
        @JvmField
        var VISIBILITY = "gem_visibility"

        @JvmField
        val CREATOR: Parcelable.Creator<LocationGeometry> = object : Parcelable.Creator<LocationGeometry> {
            override fun createFromParcel(parcel: Parcel): LocationGeometry {
                // presence flag, then size and values of the coordinates
                val coordinates = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    ArrayList<Double>(size).apply {
                        repeat(size) { add(parcel.readDouble()) }
                    }
                } else null
                // The type is read only after every coordinate, matching the write order; reading
                // it earlier would misread the parcel.
                return LocationGeometry(coordinates, parcel.readString())
            }

            override fun newArray(size: Int): Array<LocationGeometry?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun convertCoorditnatesToString(): String {
        // Only exactly two values are formatted, e.g. [55.7, 37.6] gives "55.7,37.6"; null, one or
        // three values give an empty string.
        return if (coordinates != null && coordinates.size == 2) {
            coordinates[0].toString() + "," + coordinates[1].toString()
        } else ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (coordinates != null) {
            // Writing a flag lets a null list and an empty list come back as different values.
            parcel.writeInt(1)
            parcel.writeInt(coordinates.size)
            coordinates.forEach {
                parcel.writeDouble(it)
            }
        } else parcel.writeInt(0)
        parcel.writeString(type)
    }

}
