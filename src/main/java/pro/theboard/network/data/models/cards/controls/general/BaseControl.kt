/*
 * Carries a submit-type card button through an Android Parcel. It writes the type as its enum
 * constant name followed by the title, and the CREATOR rebuilds it in the same order.
 */
package pro.theboard.network.data.models.cards.controls.general

import android.os.Parcel
import android.os.Parcelable

import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.controls.ControlType

/**
 *  Реализация класса Control; обычная кнопка для Payload
 */
data class BaseControl(
    override val type: ControlType  = ControlType.SUBMIT,
    override val title: String? = ""
) : Control(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The constant name, such as SUBMIT, is written rather than the type string "build",
        // because the reader restores it with valueOf.
        parcel.writeString(type.name)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseControl> {
        override fun createFromParcel(parcel: Parcel): BaseControl {
            return BaseControl(
                ControlType.valueOf(parcel.readString()!!),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BaseControl?> {
            return arrayOfNulls(size)
        }
    }
}
