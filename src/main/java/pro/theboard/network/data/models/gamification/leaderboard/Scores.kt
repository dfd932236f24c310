/*
 * Wraps one leaderboard response: the rows, which Gson fills from the JSON key "data", the counts,
 * and the element, partition, period and path values. writeToParcel lays out the fields in
 * constructor order and writes nested objects inline through their own writeToParcel. The CREATOR
 * reads them back in the same sequence by calling each nested type's createFromParcel. Equality
 * and hashing cover all eight fields.
 */
package pro.theboard.network.data.models.gamification.leaderboard

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pro.theboard.network.data.models.gamification.player.Path

data class Scores (

    val count: Int = 0,
    @SerializedName("data") val leaderboard: ArrayList<LeaderData>? = null,
    val element: String? = null,
    val partition: ScorePartition? = null,
    val period: Period? = null,
    val path: Path? = null,
    val totalCount: Int = 0,
    val totalPlayers: Int = 0
): Parcelable {

  companion object {
    @JvmField var TAG = "gam_leaderboard"
    @JvmField var INDIVIDUAL = "individuals"
    @JvmField var REGION = "regions"
    @JvmField var CANDIDATE = "candidates"

    @JvmField val CREATOR: Parcelable.Creator<Scores> = object : Parcelable.Creator<Scores> {
      override fun createFromParcel(parcel: Parcel): Scores {
        return Scores(
            parcel.readInt(),
            if (parcel.readInt() != 0) {
              val size = parcel.readInt()
              val arrayList = ArrayList<LeaderData>(size)
              repeat(size) {
                arrayList.add(LeaderData.createFromParcel(parcel))
              }
              arrayList
            } else null,
            parcel.readString(),
            if (parcel.readInt() == 0) null else ScorePartition.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Period.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Path.CREATOR.createFromParcel(parcel),
            parcel.readInt(),
            parcel.readInt()
        )
      }

      override fun newArray(size: Int): Array<Scores?> {
        return arrayOfNulls(size)
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Scores) return false

    if (count != other.count) return false
    // List equality defers to LeaderData.equals, which matches by id, so two Scores whose rows
    // differ only in rank or score still compare equal.
    if (leaderboard != other.leaderboard) return false
    if (element != other.element) return false
    if (partition != other.partition) return false
    if (period != other.period) return false
    if (path != other.path) return false
    if (totalCount != other.totalCount) return false
    if (totalPlayers != other.totalPlayers) return false

    return true
  }

  override fun hashCode(): Int {
    // Folds each field in with result = 31 * result + hash, using 0 for null; a Scores whose
    // fields are all null or zero hashes to 0.
    var result = count
    result = 31 * result + (leaderboard?.hashCode() ?: 0)
    result = 31 * result + (element?.hashCode() ?: 0)
    result = 31 * result + (partition?.hashCode() ?: 0)
    result = 31 * result + (period?.hashCode() ?: 0)
    result = 31 * result + (path?.hashCode() ?: 0)
    result = 31 * result + totalCount
    result = 31 * result + totalPlayers
    return result
  }



  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(count)
    // Nullable values are preceded by a 1/0 presence flag
    if (leaderboard != null) {
      parcel.writeInt(1)
      parcel.writeInt(leaderboard.size)
      leaderboard.forEach {
        it.writeToParcel(parcel , 0)
      }
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(element)
    if (partition != null){
      parcel.writeInt(1)
      partition.writeToParcel(parcel, 0)
    }else parcel.writeInt(0)
    if (period != null){
      parcel.writeInt(1)
      period.writeToParcel(parcel, 0)
    }else parcel.writeInt(0)
    if (path != null){
      parcel.writeInt(1)
      path.writeToParcel(parcel, 0)
    }else parcel.writeInt(0)

    parcel.writeInt(totalCount)
    parcel.writeInt(totalPlayers)
  }

  override fun describeContents(): Int {
    return 0
  }


}
