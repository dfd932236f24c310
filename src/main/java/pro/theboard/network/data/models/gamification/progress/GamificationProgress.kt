/*
 * GamificationProgress carries one gamification progress entry through a Parcel and turns its
 * color data into an Android color int. Nested Progress, Requirement and DataColor objects are
 * each written behind an Int presence flag and rebuilt through their own CREATOR. getColor chooses
 * a fixed shade for known medal ids when no color is set, and otherwise parses the stored hex
 * text.
 */
package pro.theboard.network.data.models.gamification.progress

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import pro.theboard.network.data.models.gamification.player.DataColor

data class GamificationProgress(
    val createdOn: String? = null,
    val id: String? = null,
    val ordinal: Int = 0,
    val progress: Progress? = null,
    val requirement: Requirement? = null,
    val data: DataColor? = null,
    val updatedOn: String? = null,
    val name: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GamificationProgress> {
            override fun createFromParcel(parcel: Parcel): GamificationProgress {
                // For each nested object, the flag Int is read first and the object's own fields
                // follow only when the flag is non-zero, so this order must match writeToParcel
                // exactly.
                return GamificationProgress(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    if (parcel.readInt() != 0) Progress.CREATOR.createFromParcel(parcel) else null,
                    if (parcel.readInt() != 0) Requirement.CREATOR.createFromParcel(parcel) else null,
                    if (parcel.readInt() != 0) DataColor.CREATOR.createFromParcel(parcel) else null,
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<GamificationProgress?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdOn)
        parcel.writeString(id)
        parcel.writeInt(ordinal)
        // 1 means the nested object's fields follow; 0 means nothing follows and the reader yields
        // null.
        if (progress != null) {
            parcel.writeInt(1)
            progress.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (requirement != null) {
            parcel.writeInt(1)
            requirement.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (data != null) {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(updatedOn)
        parcel.writeString(name)
    }

    /**
     * The stored color is expected as hex digits without a leading '#', because '#' is added
     * before parsing. For example, "FF0000" becomes "#FF0000".
     */
    fun getColor(): Int{
        var color="757575"
        try {
            // A null or blank color text becomes the grey default "757575".
            color= data?.color?.takeIf { it.isNotBlank() } ?: "757575"
        }catch (e: IllegalArgumentException){
        }

        // Without an explicit color, known medal ids get their own shade
        if (data?.color.isNullOrBlank()){
            // The medal id match ignores case, so "GOLD" also matches, and a null id matches none
            // of the four names.
            return if (id.equals("gold",true)){
                Color.parseColor("#E7C53C")
            }else if (id.equals("bronze",true)){
                Color.parseColor("#BE7E40")
            }else if(id.equals("platinum",true)){
                Color.parseColor("#584f3f")
            }else if(id.equals("silver",true)){
                Color.parseColor("#898989")
            }else{
                // A blank but non-null data.color also lands here; blank text was replaced by the
                // grey default above, so "#757575" is parsed.
                Color.parseColor("#$color")
            }
        }else{
            // Text that Color.parseColor rejects falls back to grey. For example, "#FF0000"
            // becomes "##FF0000", which is rejected and returns the grey default.
            return try { Color.parseColor("#$color") } catch (e: IllegalArgumentException) { Color.parseColor("#757575") }
        }

    }
}
