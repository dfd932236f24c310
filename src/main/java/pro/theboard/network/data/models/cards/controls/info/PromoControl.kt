/*
 * Holds a promo link as a nullable string and parcels it with a single writeString, which the
 * CREATOR reads back. InfoControl embeds this payload directly inside its own parcel.
 */
package pro.theboard.network.data.models.cards.controls.info

import android.os.Parcel
import android.os.Parcelable

/**
 *  Данные кнопки промокода; содержит в себе ссылку на промокод
 */
data class PromoControl(
    val promo_url: String?
) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(promo_url)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PromoControl> {
            override fun createFromParcel(parcel: Parcel): PromoControl {
                // A null link written earlier reads back as null.
                return PromoControl(parcel.readString())
            }

            override fun newArray(size: Int): Array<PromoControl?> {
                return arrayOfNulls(size)
            }
        }
}
