package pro.theboard.common.base.map

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * One point on the board's maps (a feedback, a geo report, a meeting or a picked place), as the
 * cluster manager holds it and the cluster renderers draw it. Two markers are equal when they carry
 * the same id at the same position, so a refresh can skip the markers already on the map; the
 * selected and open flags are display state and take no part in equality.
 */
class BoardMarker(
        private val latLng: LatLng,
        val images: List<String>,
        var isSelected: Boolean
) : ClusterItem, Parcelable {

    /**
     * A marker with no images.
     */
    constructor(position: LatLng, isSelected: Boolean) : this(position, emptyList(), isSelected)

    var id: Int = 0

    var isOpen: Boolean = false
        private set

    /**
     * This public setter is the only way to change the flag from outside, because the property's
     * own setter is private.
     */
    fun setIsOpen(isOpen: Boolean) {
        this.isOpen = isOpen
    }

    override fun getPosition(): LatLng = latLng

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BoardMarker) return false
        // Only id and position count, so a marker that differs only in display state still
        // matches.
        return id == other.id && latLng == other.latLng
    }

    /**
     * Built from the same two fields as equals, so equal markers hash alike.
     */
    override fun hashCode(): Int = 31 * id + latLng.hashCode()

    /**
     * createFromParcel reads in this same order: position, images, selected, open, id. Both sides
     * must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(latLng, flags)
        parcel.writeStringList(images)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeByte(if (isOpen) 1 else 0)
        parcel.writeInt(id)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BoardMarker> {
            override fun createFromParcel(parcel: Parcel): BoardMarker {
                // Throws when the parcel holds no position. writeToParcel always writes one.
                val position = parcel.readParcelable<LatLng>(LatLng::class.java.classLoader)!!
                val images = ArrayList<String>()
                parcel.readStringList(images)
                // The selected byte is read here, before the open flag and the id, which matches
                // the write order.
                val marker = BoardMarker(position, images, parcel.readByte() != 0.toByte())
                marker.isOpen = parcel.readByte() != 0.toByte()
                marker.id = parcel.readInt()
                return marker
            }

            override fun newArray(size: Int): Array<BoardMarker?> = arrayOfNulls(size)
        }
    }
}
