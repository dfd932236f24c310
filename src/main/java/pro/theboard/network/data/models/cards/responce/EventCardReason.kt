/*
 * Holds a numeric skip reason and a skip comment, and lets Android flatten them into a Parcel and
 * rebuild them; the field order in writeToParcel sets the layout that CREATOR reads back.
 */
package pro.theboard.network.data.models.cards.responce

import android.os.Parcel
import android.os.Parcelable

data class EventCardReason(
    val skip_reason: Int,
    val skip_comment: String,
) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeInt(skip_reason)
                writeString(skip_comment)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<EventCardReason> =
                object : Parcelable.Creator<EventCardReason> {
                    override fun createFromParcel(parcel: Parcel): EventCardReason {
                        // Reads the int and then the string, in the order writeToParcel wrote
                        // them; skip_comment is non-null, so parcels written by this class always
                        // carry a non-null string here.
                        return parcel.run {
                            EventCardReason(
                                readInt(),
                                readString()!!,
                            )
                        }
                    }

                    override fun newArray(size: Int): Array<EventCardReason?> {
                        return arrayOfNulls(size)
                    }
                }

            const val TAG = "skip_reason"
        }
    }
