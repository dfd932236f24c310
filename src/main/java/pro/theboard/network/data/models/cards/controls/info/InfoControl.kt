/*
 * Parcels a promo button. The type name and title are written first, then an int flag and, when
 * present, the nested PromoControl's own fields, and createFromParcel reads them back in exactly
 * that order.
 */
package pro.theboard.network.data.models.cards.controls.info

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.controls.ControlType

/**
 *  Реализация класса Control; кнопка промокода,
 * принимает [PromoControl] как data
 */

data class InfoControl(
    override val type: ControlType = ControlType.PROMO,
    override val title: String? = null,
    val data: PromoControl? = null
) : Control(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type.name)
            parcel.writeString(title)
            // A 1 or 0 marker precedes the optional data so the reader knows whether PromoControl
            // fields follow. Without it, a null data would leave the reader misaligned on the
            // parcel.
            if (data != null) {
                parcel.writeInt(1)
                data.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InfoControl?> {
        override fun createFromParcel(parcel: Parcel): InfoControl {
            // valueOf throws IllegalArgumentException if the stored name matches no ControlType
            // constant.
            return InfoControl(
                ControlType.valueOf(parcel.readString()!!),
                parcel.readString(),
                // признак наличия data записывается перед ней
                if (parcel.readInt() != 0) PromoControl.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<InfoControl?> {
            return arrayOfNulls(size)
        }
    }
}
