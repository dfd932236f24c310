/*
 * Carries four string settings that Gson fills from snake_case JSON keys, with the key region_id
 * filling regionName. It is made Parcelable by writing the four strings in declaration order and
 * reading them back in that same order.
 */
package pro.theboard.network.data.models.gamification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GamificationSettings(
        @SerializedName("api_key")
        val apiKey: String,
        @SerializedName("player_id")
        val playerId: String,
        @SerializedName("account_id")
        val accountId: String,
        @SerializedName("region_id")
        val regionName: String
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apiKey)
        parcel.writeString(playerId)
        parcel.writeString(accountId)
        parcel.writeString(regionName)
    }

    companion object CREATOR : Parcelable.Creator<GamificationSettings> {
        override fun createFromParcel(parcel: Parcel): GamificationSettings {
            // The strings are read by position, so this order must match writeToParcel exactly;
            // swapping either side silently mixes up the values.
            return GamificationSettings(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<GamificationSettings?> {
            return arrayOfNulls(size)
        }
    }
}
