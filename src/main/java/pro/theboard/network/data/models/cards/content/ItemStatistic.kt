/*
 * Carries an item's count, percentage and an optional nested CardAnswerResponce, and parcels them
 * in a fixed order that CREATOR reads back in step. The nested answer is written after a flag, so
 * its presence travels in the parcel alongside its fields.
 */
package pro.theboard.network.data.models.cards.content

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.responce.CardAnswerResponce

data class ItemStatistic(

        override val id: Int = 0,
        override val uuid: String? = "",
        val title: String? = "",
        val count: Int = -1,
        val percentage: Float = -1f,
        val sortOrder: Int = 0,
        val answerUser: CardAnswerResponce? = null,
        val available_at: String? = null


) : ItemData(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {

        writeInt(id)
        writeString(uuid)
        writeString(title)
        writeInt(count)
        writeFloat(percentage)
        writeInt(sortOrder)
        // Writes 1 followed by the answer's own fields, or only 0 when answerUser is null, so the
        // reader knows whether nested fields follow.
        answerUser?.let {
            writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: writeInt(0)
        // Written after the optional answer, so it is read last and lands correctly only if the
        // nested answer read consumed exactly what its write produced.
        writeString(available_at)

    }

    companion object {
        @JvmField
        final val CREATOR: Parcelable.Creator<ItemStatistic> =

                object : Parcelable.Creator<ItemStatistic> {
                    // Reads in write order; the flag int is read just before the nested answer,
                    // and any nonzero flag hands the parcel to CardAnswerResponce.CREATOR at the
                    // current position.
                    override fun createFromParcel(source: Parcel): ItemStatistic = ItemStatistic(
                            source.readInt(),
                            source.readString(),
                            source.readString(),
                            source.readInt(),
                            source.readFloat(),
                            source.readInt(),
                            if (source.readInt() != 0) CardAnswerResponce.CREATOR.createFromParcel(source) else null,
                            source.readString()
                    )

                    override fun newArray(size: Int): Array<ItemStatistic?> = arrayOfNulls(size)
                }
    }


}
