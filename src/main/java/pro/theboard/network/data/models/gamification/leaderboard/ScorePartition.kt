/*
 * Holds a score partition as a nullable type string and value string, parcelled in that order and
 * read back by createFromParcel in the same order. Scores writes a presence flag before it and
 * reads it only when that flag is nonzero.
 */
package pro.theboard.network.data.models.gamification.leaderboard

import android.os.Parcel
import android.os.Parcelable

data class ScorePartition (

  val type: String? = null,
  val value: String? = null

) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(type)
    parcel.writeString(value)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<ScorePartition> {
    override fun createFromParcel(parcel: Parcel): ScorePartition {
      return ScorePartition(
          parcel.readString(),
          parcel.readString())
    }

    override fun newArray(size: Int): Array<ScorePartition?> {
      return arrayOfNulls(size)
    }
  }


}
