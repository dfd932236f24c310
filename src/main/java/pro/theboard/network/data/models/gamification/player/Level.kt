/*
 * Describes a gamification level with an optional DataColor and Requirement, works out a display
 * colour integer, and flattens itself into a Parcel. Each nested object is written after an int
 * flag, 1 when present and 0 when null. The Parcel constructor reads fields back in exactly the
 * write order, so any added field must go in the same place in both.
 */
package pro.theboard.network.data.models.gamification.player

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.gamification.progress.Requirement

@KeepClassMembers
data class Level(
    val id: String? = null,
    val name: String? = null,
    val createdOn: String? = null,
    val updatedOn: String? = null,
    val description: String? = null,
    val ordinal: Int = 0,
    val data: DataColor? = null,
    val requirement: Requirement? = null
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt().let {
            // A zero flag means nothing follows, so the nested creator must not be called; a
            // non-zero flag hands the same parcel to DataColor, which reads its fields in place.
            if( it != 0 ) DataColor.CREATOR.createFromParcel(parcel)
            else null
        },
        parcel.readInt().let {
            if( it != 0 ) Requirement.CREATOR.createFromParcel(parcel)
            else null
        }
    )

    /**
     * With no usable colour, the fallback is grey 757575. A non-blank colour is parsed as "#" plus
     * the stored text, so the text must be hex digits without a leading '#'. Otherwise the grey
     * fallback is used.
     */
    val color get(): Int {
        var cl = "757575"
        try {
            // The parse result here is thrown away and only checks the text: stored text "zz"
            // gives "#zz", which throws, and the catch resets cl to the grey.
            cl = data?.color?.takeIf { it.isNotBlank() } ?: cl
            Color.parseColor("#$cl")
        } catch (e: IllegalArgumentException) {
            cl = "757575"
        }
        // Without an explicit colour, well-known level ids get a fixed colour
        return data.let {
            // This tests the raw stored text, not cl, so non-blank text that failed to parse still
            // lands here and yields the grey. Id matching applies only when the colour is null or
            // blank.
            if(!it?.color.isNullOrBlank()) Color.parseColor("#$cl")
            else {
                when {
                    // Id matching ignores case, so "GOLD" and "gold" give the same colour.
                    id.equals("gold", true) -> Color.parseColor("#E7C53C")
                    id.equals("bronze", true) -> Color.parseColor("#BE7E40")
                    id.equals("platinum", true) -> Color.parseColor("#584f3f")
                    id.equals("silver", true) -> Color.parseColor("#898989")
                    else -> Color.parseColor("#$cl")
                }
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(createdOn)
        parcel.writeString(updatedOn)
        parcel.writeString(description)
        parcel.writeInt(ordinal)
        // Inside apply, writeToParcel resolves to DataColor's own method, which appends its fields
        // directly after the flag.
        data.apply {
            if(this != null) {
                parcel.writeInt(1)
                writeToParcel(parcel, 0)
            }
            else parcel.writeInt( 0 )
        }
        requirement.apply {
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
        @JvmField
        val CREATOR = object : Parcelable.Creator<Level> {
            override fun createFromParcel(parcel: Parcel): Level {
                return Level(parcel)
            }

            override fun newArray(size: Int): Array<Level?> {
                return arrayOfNulls(size)
            }
        }
    }
}
