/*
 * Describes a card's delivery state on the user's device together with its collected answers and
 * statistics, and serializes the whole tree into a Parcel. Scalar fields go first, then the answer
 * list and the statistics map, each preceded by a presence flag and a count. The nested records
 * write themselves in place, and createFromParcel consumes the same sequence in the same order.
 */
package pro.theboard.network.data.models.cards.responce

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

import pro.theboard.network.data.models.cards.statistic.CardStatistic

data class CardResponse(
    val card_entity_id: Int = -1,
    val status: CardStatisticStatus = CardStatisticStatus.NEVER,
    val available_at: String? = null,
    val created_at: String? = null,
    val answer: ArrayList<CardAnswerResponce>? = null,
    val statistics: HashMap<String, CardStatistic>? = null
) : Parcelable, Serializable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(card_entity_id)
        parcel.writeString(status.name)
        parcel.writeString(available_at)
        parcel.writeString(created_at)

        // The list is laid out as 1, the size, then each answer, while a null list writes only 0.
        // An empty list writes 1 then 0 and reads back as an empty list rather than null.
        answer?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { answerItem ->
                answerItem.writeToParcel(parcel, 0)
            }
        } ?: run {
            parcel.writeInt(0)
        }

        statistics?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // Each entry is written as its key followed by the CardStatistic's own fields. The
            // reader pairs them back up, so map iteration order does not matter.
            it.forEach { (key, value) ->
                parcel.writeString(key)
                value.writeToParcel(parcel, 0)
            }
        } ?: run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardResponse> {
        override fun createFromParcel(parcel: Parcel): CardResponse = CardResponse(
            card_entity_id = parcel.readInt(),
            status = CardStatisticStatus.valueOf(parcel.readString()!!),
            available_at = parcel.readString(),
            created_at = parcel.readString(),
            answer = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val list = ArrayList<CardAnswerResponce>(size)
                repeat(size) {
                    list.add(CardAnswerResponce.CREATOR.createFromParcel(parcel))
                }
                list
            } else null,
            statistics = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val map = HashMap<String, CardStatistic>(size)
                repeat(size) {
                    // A null key string is stored as the empty key.
                    val key = parcel.readString() ?: ""
                    val value = CardStatistic.CREATOR.createFromParcel(parcel)
                    map.put(key, value)
                }
                map
            } else null
        )

        override fun newArray(size: Int): Array<CardResponse?> = arrayOfNulls(size)
    }
}
