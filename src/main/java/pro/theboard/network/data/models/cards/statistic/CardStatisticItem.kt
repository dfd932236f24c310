/*
 * Holds one statistic entry (item and block uuids, a count and a percentage string) and writes it
 * to a Parcel in field order, which CREATOR reads back in the same order.
 */
package pro.theboard.network.data.models.cards.statistic

import android.os.Parcel
import android.os.Parcelable

data class CardStatisticItem(
    val card_block_item_uuid: String? = null,
    val card_block_uuid: String? = null,
    val count: Int = -1,
    val percentage: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(card_block_item_uuid)
            writeString(card_block_uuid)
            writeInt(count)
            writeString(percentage)
        }
    }

    /**
     * The companion itself is the Creator, which is why CardStatistic can call
     * CardStatisticItem.CREATOR.createFromParcel directly.
     */
    companion object CREATOR : Parcelable.Creator<CardStatisticItem> {
        override fun createFromParcel(parcel: Parcel): CardStatisticItem {
            return parcel.run {
                CardStatisticItem(
                    readString(),
                    readString(),
                    readInt(),
                    readString()!!
                )
            }
        }

        override fun newArray(size: Int): Array<CardStatisticItem?> {
            return arrayOfNulls(size)
        }
    }
}
