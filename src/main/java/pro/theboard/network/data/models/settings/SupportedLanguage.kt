/*
 * Describes one supported language that can be passed between Android components in a Parcel,
 * rebuilt through CREATOR.
 */
package pro.theboard.network.data.models.settings

import android.os.Parcel
import android.os.Parcelable

data class SupportedLanguage(
    val id: Int = -1,
    val language: String = "",
    val title: String = ""
) : Parcelable {

    /**
     * Reads id, language and title in the same order writeToParcel writes them, and a null string
     * here throws at !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(language)
        dest.writeString(title)
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it.
     */
    companion object CREATOR : Parcelable.Creator<SupportedLanguage> {
        override fun createFromParcel(parcel: Parcel): SupportedLanguage {
            return SupportedLanguage(parcel)
        }

        override fun newArray(size: Int): Array<SupportedLanguage?> {
            return arrayOfNulls(size)
        }
    }

}
