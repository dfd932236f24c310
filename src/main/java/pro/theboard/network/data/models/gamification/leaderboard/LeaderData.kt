/*
 * Represents one leaderboard row and carries it across Android components as a Parcelable.
 * writeToParcel and createFromParcel must handle the six fields in the same order and types,
 * because Scores calls both directly to embed rows inside its own parcel.
 */
package pro.theboard.network.data.models.gamification.leaderboard

import android.os.Parcel
import android.os.Parcelable

data class LeaderData (

  val id: String? = null,
  val name: String? = null,
  val player: String? = null,
  val rank: Int = 0,
  val score: String? = null,
  val value: Int = 0
): Parcelable  {

  // Entries are considered equal when their ids hash the same
  override fun equals(other: Any?): Boolean {
    return (other != null && other.hashCode() == hashCode())
  }

  /**
   * A null id hashes to 0, so any two entries that lack an id compare equal.
   */
  override fun hashCode(): Int {
    return id.hashCode() ?: 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeString(name)
    parcel.writeString(player)
    parcel.writeInt(rank)
    parcel.writeString(score)
    parcel.writeInt(value)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<LeaderData> {
    /**
     * Reads fields back in exactly the order writeToParcel wrote them, so reordering either side
     * shifts every later value.
     */
    override fun createFromParcel(parcel: Parcel): LeaderData {
      return LeaderData(
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readInt(),
          parcel.readString(),
          parcel.readInt()
      )
    }

    override fun newArray(size: Int): Array<LeaderData?> {
      return arrayOfNulls(size)
    }
  }


}
