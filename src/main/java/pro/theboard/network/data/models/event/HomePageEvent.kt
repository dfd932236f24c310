/*
 * Holds the short form of an event for the home page and makes it Parcelable. writeToParcel writes
 * seven fields and Creator reads them back by position in the same order, so adding or reordering
 * a field means changing both. The companion also holds string key constants.
 */
package pro.theboard.network.data.models.event

import android.os.Parcel
import android.os.Parcelable

/**
 * image_url is the only field without a default, so callers must pass it even when null.
 */
data class HomePageEvent(
        val id: Int = 0,
        val image_url: String?,
        val title: String? = "",
        val date_start: Long = -1,
        val date_end: Long = -1,
        val location_address: String? = "",
        val location: String? = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(image_url)
        parcel.writeString(title)
        parcel.writeLong(date_start)
        parcel.writeLong(date_end)
        parcel.writeString(location_address)
        parcel.writeString(location)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<HomePageEvent> {
        /**
         * Arguments are matched by position, so the readString results fill image_url, title,
         * location_address and location in the order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel): HomePageEvent {
            return HomePageEvent(
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<HomePageEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val TAG = "home_page_evnt"
        const val START_DATE = "ev_start_date"
        const val END_DATE = "ev_end_date"
        const val SEARCH_STR = "ev_search"
        const val LIMIT = "ev_limit"
        const val SKIP = "ev_skip"

        @JvmField
        val CREATOR: Parcelable.Creator<HomePageEvent> = Creator()
    }
}
