/*
 * Pairs a string value with the uuids of a content block and an item, and parcels these three
 * strings in declaration order. CREATOR reads them back in that same order to rebuild an equal
 * instance.
 */
package pro.theboard.network.data.models.cards.content

import android.os.Parcel
import android.os.Parcelable

/**
 * Properties are var, unlike ItemContent and ItemStatistic, so an instance can be filled in after
 * construction.
 */
data class ResponceBlock(

        var content_block_uuid: String? = "",
        var item_uuid: String? = "",
        var value: String? = ""

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order here must match createFromParcel; swapping two strings would swap those values on the
     * reading side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {

        writeString(content_block_uuid)
        writeString(item_uuid)
        writeString(value)

    }

    companion object {
        @JvmField
        final val CREATOR: Parcelable.Creator<ResponceBlock> =

                object : Parcelable.Creator<ResponceBlock> {
                    override fun createFromParcel(source: Parcel): ResponceBlock = ResponceBlock(
                            source.readString(),
                            source.readString(),
                            source.readString()
                    )

                    override fun newArray(size: Int): Array<ResponceBlock?> = arrayOfNulls(size)
                }
    }
}
