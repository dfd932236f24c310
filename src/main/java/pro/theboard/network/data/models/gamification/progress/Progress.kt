/*
 * Progress pairs an Int percent with an optional Points breakdown for Parcel transport. A nested
 * Points value is written behind a presence flag, and GamificationProgress embeds Progress the
 * same way.
 */
package pro.theboard.network.data.models.gamification.progress

import android.os.Parcel
import android.os.Parcelable

data class Progress(
    val percent: Int = 0,
    val points: Points? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Progress> {
            override fun createFromParcel(parcel: Parcel): Progress {
                return Progress(
                    parcel.readInt(),
                    if (parcel.readInt() != 0) Points.CREATOR.createFromParcel(parcel) else null
                )
            }

            override fun newArray(size: Int): Array<Progress?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(percent)
        if (points != null) {
            parcel.writeInt(1)
            points.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }
}
