/*
 * Describes a gamification player with credits, points, tags and an optional nested level, path,
 * team and next-level progress, and flattens it into a Parcel. Each nullable nested object and the
 * tag list is preceded by an int presence flag, 1 or 0. The Parcel constructor consumes values in
 * exactly the order writeToParcel emits them. A field added in one place but not at the same
 * position in the other makes every later value misread.
 */
package pro.theboard.network.data.models.gamification.player

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.gamification.progress.GamificationProgress

typealias Players = ArrayList<Player>

@KeepClassMembers
data class Player(
    val createdOn: String? = null,
    val credits: Int = 0,
    val description: String? = null,
    val category: String? = null,
    val id: String? = null,
    val isAvailable: Boolean = false,
    val level: Level? = null,
    var name: String? = null,
    val path: Path? = null,
    var points: Int = 0,
    val tags: ArrayList<String>? = null,
    val team: Team? = null,
    val updatedOn: String? = null,
    val nextLevel: GamificationProgress? = null
) :  Parcelable {
    // Arguments are positional and follow the write order field by field; the boolean travels as
    // an int, and any non-zero value means true.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()!=0,
        parcel.readInt().let {
            if( it != 0 ) Level.CREATOR.createFromParcel(parcel)
            else null
        },
        parcel.readString(),
        parcel.readInt().let {
            if( it != 0 ) Path.CREATOR.createFromParcel(parcel)
            else null
        },
        parcel.readInt(),
        parcel.readInt().let {
            if( it != 0 ) {
                // After its flag, the tag list carries a count. For two tags "a" and "b" the
                // stream holds 1, 2, "a", "b", while a null list holds just 0.
                val count = parcel.readInt()
                val list = arrayListOf<String?>()
                for (index in 0 until count)
                    list.add(parcel.readString())
                list
            } else null
        } as ArrayList<String>?,
        parcel.readInt().let {
            if( it != 0 ) Team.CREATOR.createFromParcel(parcel)
            else null
        },
        parcel.readString(),
        parcel.readInt().let {
            if( it != 0 ) GamificationProgress.CREATOR.createFromParcel(parcel)
            else null
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdOn)
        parcel.writeInt(credits)
        parcel.writeString(description)
        parcel.writeString(category)
        parcel.writeString(id)
        // Written as 1 or 0 because the constructor decodes any non-zero int as true.
        parcel.writeInt(if( isAvailable ) 1 else 0)
        level.apply {
            if(this != null) {
                parcel.writeInt(1)
                // The nested object writes with flags 0 and appends its fields directly after the
                // presence flag in this same parcel.
                writeToParcel(parcel, 0)
            }
            else parcel.writeInt( 0 )
        }
        parcel.writeString(name)
        path.apply {
            if(this != null) {
                parcel.writeInt(1)
                writeToParcel(parcel, 0)
            }
            else parcel.writeInt( 0 )
        }
        parcel.writeInt(points)
        // An empty list still writes flag 1 and count 0, so it reads back as an empty list rather
        // than null.
        if(tags !=null) {
            parcel.writeInt(1)
            parcel.writeInt(tags.size)
            for(index in tags)
                parcel.writeString(index)
        } else parcel.writeInt(0)
        team.apply {
            if(this != null) {
                parcel.writeInt(1)
                writeToParcel(parcel, 0)
            }
            else parcel.writeInt( 0 )
        }
        parcel.writeString(updatedOn)
        // Written last, so the constructor's final argument reads the progress flag and the nested
        // progress fields.
        nextLevel.apply {
            if(this != null) {
                parcel.writeInt(1)
                writeToParcel(parcel, 0)
            }
            else parcel.writeInt( 0 )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TEAM = "gam_team"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Player> {
            override fun createFromParcel(parcel: Parcel): Player {
                return Player(parcel)
            }

            override fun newArray(size: Int): Array<Player?> {
                return arrayOfNulls(size)
            }
        }
    }
}
