/*
 * Holds one answer for a card block (ids, value and an optional payload) and writes it to an
 * Android Parcel by hand. writeToParcel and CREATOR.createFromParcel must handle the same fields
 * in the same order: a presence flag with the id, three strings, the payload, then isValid as an
 * int.
 */
package pro.theboard.common.cards.generator.block

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

data class ContentBlockAnswer(
    val card_block_id: Int? =  -1,
    val card_block_uuid: String? = "",
    val card_block_item_uuid: String? = "",
    val value: String? = "",
    val payload: Payload? = null,
    @Expose(serialize = false, deserialize = false)
    val isValid: Boolean = true) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading flag marks whether the nullable id follows
        if (card_block_id != null) {
            parcel.writeInt(1)
            parcel.writeInt(card_block_id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(card_block_uuid)
        parcel.writeString(card_block_item_uuid)
        parcel.writeString(value)
        // writeValue only handles types Parcel knows; Payload is Parcelable, so it is written with
        // its class name.
        parcel.writeValue(payload)
        // The boolean goes into the Parcel as 1 or 0, and any non-zero int reads back as true.
        parcel.writeInt(if (isValid) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContentBlockAnswer> {
        override fun createFromParcel(parcel: Parcel): ContentBlockAnswer {
            // The arguments are read by position, so they follow the write order exactly. Adding a
            // field means changing both sides together, or every later read shifts.
            return ContentBlockAnswer(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Payload::class.java.classLoader) as Payload?,
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ContentBlockAnswer?> {
            return arrayOfNulls(size)
        }
    }
}
