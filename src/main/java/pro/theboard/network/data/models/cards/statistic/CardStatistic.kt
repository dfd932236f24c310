/*
 * Holds a card block's uuid, an average value and a map of per-item statistics, and copies them
 * through an Android Parcel. writeToParcel writes the two strings, then a presence flag, the entry
 * count and each key followed by its item's fields. CREATOR and parseStatisticsFromParcel read
 * that same sequence back in the same order.
 */
package pro.theboard.network.data.models.cards.statistic

import android.os.Parcel
import android.os.Parcelable

data class CardStatistic(
    val card_block_uuid: String? = null,
    val avg_value: String? = "",
    val card_block_items: HashMap<String, CardStatisticItem>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(card_block_uuid)
            writeString(avg_value)
            // A 1 or 0 flag comes first, so a null map reads back as null rather than as an empty
            // map.
            if (card_block_items != null) {
                writeInt(1)
                writeInt(card_block_items.size)
                card_block_items.forEach { (key, value) ->
                    writeString(key)
                    // Item fields go inline right after their key, so CardStatisticItem.CREATOR
                    // must read exactly what this call writes.
                    value.writeToParcel(parcel, 0)
                }
            } else {
                writeInt(0)
            }
        }
    }

    companion object {
        const val AVG = "card_res_avg"
        const val TAG = "card_res_stats"

        @JvmField
        val CREATOR: Parcelable.Creator<CardStatistic> =
            object : Parcelable.Creator<CardStatistic> {
                override fun createFromParcel(parcel: Parcel): CardStatistic {
                    return parcel.run {
                        CardStatistic(
                            readString(),
                            readString(),
                            parseStatisticsFromParcel(),
                        )
                    }
                }

                override fun newArray(size: Int): Array<CardStatistic?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

// Reads the map written by writeToParcel: a presence flag, the size, then key/item pairs.
private fun Parcel.parseStatisticsFromParcel(): HashMap<String, CardStatisticItem>? {
    if (readInt() == 0) {
        return null
    }
    // For a map of "a" to one item, the reader sees flag 1, size 1, key "a" and then the item, and
    // loops once; a size of 0 gives an empty map.
    var size = readInt()
    // The rebuilt HashMap does not keep the order in which the entries were written.
    val statistics = HashMap<String, CardStatisticItem>(size)
    while (size != 0) {
        statistics.put(readString()!!, CardStatisticItem.CREATOR.createFromParcel(this))
        size--
    }
    return statistics
}
