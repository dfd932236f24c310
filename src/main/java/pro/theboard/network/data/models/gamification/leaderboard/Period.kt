/*
 * Holds a leaderboard period as three nullable strings and parcels them as date, type, value;
 * createFromParcel must read them in that same order. Scores writes a presence flag first, so a
 * null Period never reaches these methods.
 */
package pro.theboard.network.data.models.gamification.leaderboard

import android.os.Parcel
import android.os.Parcelable

data class Period (

  val date: String? = null,
  val type: String? = null,
  val value: String? = null


) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(date)
    parcel.writeString(type)
    parcel.writeString(value)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Period> {
    override fun createFromParcel(parcel: Parcel): Period {
      return Period(
          parcel.readString(),
          parcel.readString(),
          parcel.readString())
    }

    override fun newArray(size: Int): Array<Period?> {
      return arrayOfNulls(size)
    }
  }


}
