/*
 * Represents one answer to a card block and moves it across a Parcel as two ints followed by five
 * nullable strings. createFromParcel reads by position, so its argument order must match the write
 * order in writeToParcel exactly. CardResponse nests these records inside its own parcel.
 */
package pro.theboard.network.data.models.cards.responce

import android.os.Parcel
import android.os.Parcelable

/**
 * Класс CardAnswerResponce содержит ответ на блок карточки.
 *          @var $payload - ответ карточки
 *          @var $created_at - дата создания ответа
 */
data class CardAnswerResponce (
    val id            : Int = -1,
    val card_block_id            : Int,
    val card_block_uuid    : String?,
    val card_block_item_uuid: String?,
    val payload      : String? = null,
    val value      : String? = null,
    val created_at   : String? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // When no id is supplied it defaults to -1, and that value is written like any other int.
        parcel.writeInt(id)
        parcel.writeInt(card_block_id)
        parcel.writeString(card_block_uuid)
        parcel.writeString(card_block_item_uuid)
        parcel.writeString(payload)
        parcel.writeString(value)
        parcel.writeString(created_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardAnswerResponce> {
        /**
         * The arguments are positional, so swapping two readString calls would silently exchange
         * fields such as payload and value.
         */
        override fun createFromParcel(parcel: Parcel): CardAnswerResponce {
            return CardAnswerResponce(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CardAnswerResponce?> {
            return arrayOfNulls(size)
        }
    }


}
