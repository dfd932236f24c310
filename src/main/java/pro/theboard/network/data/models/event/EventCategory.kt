/*
 * Holds an event category (id and nullable name) and makes it Parcelable: writeToParcel writes id
 * then name, and Creator reads them back in that same order, so the two must change together.
 */
package pro.theboard.network.data.models.event

import android.os.Parcel
import android.os.Parcelable

data class EventCategory(
        val id : Int = -1,
        val name: String? = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<EventCategory> {
        override fun createFromParcel(parcel: Parcel): EventCategory {
            return EventCategory(
                    parcel.readInt(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<EventCategory?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val ID = "id_category"
        const val TAG = "event_category"

        @JvmField
        val CREATOR: Parcelable.Creator<EventCategory> = Creator()
    }
}
