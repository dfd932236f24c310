/*
 * Carries one gamification mission as parsed by Gson, and lets it travel between Android
 * components as a Parcelable. The nested MissionActive and MissionProgress objects are written
 * inline into the same parcel, each behind a 1/0 presence int. Because of this, the secondary
 * constructor must read every value in exactly the order that writeToParcel writes it.
 */
package pro.theboard.network.data.models.gamification.mission

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Mission(
        @SerializedName("active")
    val active: MissionActive? = null,
        val category: String? = null,
        val description: String? = null,
        val name: String? = null,
        val createdOn: String? = null,
        val id: String? = null,
        val isAvailable: Boolean = false,
        val minScoreToComplete: Int = 0,
        val period: String? = null,
        val priority: Int = 0,
        @SerializedName("progress")
    val progress: MissionProgress? = null,
        val target: String? = null,
        val type: String? = null,
        val updatedOn: String? = null
) : Parcelable {
    /**
     * Rebuilds a Mission by reading values in write order. A flag of 0 leaves active or progress
     * null and reads nothing more for it. Otherwise the nested CREATOR reads that object's own
     * fields next.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt().let { if (it == 0) null else MissionActive.createFromParcel(parcel) },
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt().let { if (it == 0) null else MissionProgress.createFromParcel(parcel) },
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The presence int comes first so the reader knows whether nested fields follow. Dropping
        // it or reordering any write would shift every later read.
        if (this.active != null) {
            parcel.writeInt(1)
            this.active!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(category)
        parcel.writeString(description)
        parcel.writeString(name)
        parcel.writeString(createdOn)
        parcel.writeString(id)
        // Booleans travel as 1 or 0 and are restored as any nonzero value, so true is written as 1
        // and read back as true.
        parcel.writeInt(if (isAvailable) 1 else 0)
        parcel.writeInt(minScoreToComplete)
        parcel.writeString(period)
        parcel.writeInt(priority)
        if (this.progress != null) {
            parcel.writeInt(1)
            this.progress!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(target)
        parcel.writeString(type)
        parcel.writeString(updatedOn)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Mission> {
        override fun createFromParcel(parcel: Parcel): Mission {
            return Mission(parcel)
        }

        override fun newArray(size: Int): Array<Mission?> {
            return arrayOfNulls(size)
        }
    }
}
