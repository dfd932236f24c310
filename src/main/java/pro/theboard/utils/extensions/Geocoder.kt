/*
 * Wraps Geocoder lookups so that I/O failures are logged and returned as null instead of thrown.
 * The forward lookup returns up to five matches for a name. The reverse lookup asks the device
 * geocoder for one address and falls back to GeocoderUtil's web lookup.
 */
package pro.theboard.utils.extensions

import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import pro.theboard.utils.GeocoderUtil
import timber.log.Timber
import java.io.IOException
import java.util.LinkedList

fun Geocoder.getAddressWithName(locationName: String): List<Address>? {
    return if (TextUtils.isEmpty(locationName)) {
        null
    } else {
        try {
            getFromLocationName(locationName, 5)
        } catch (e: IOException) {
            Timber.e(e, e.message)
            null
        }
    }
}

fun Geocoder.getAddressFromLocation(location: LatLng): List<Address>? {
    var addresses: List<Address>? = null
    if (Geocoder.isPresent()) {
        try {
            addresses = getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            Timber.e(e, e.message)
        }

    }

    // A missing geocoder, an IOException and an empty result all reach this fallback. The method
    // can still return null if the web lookup also fails.
    if (addresses == null || addresses.isEmpty()) {
        //Load from web
        try {
            val webAddress = GeocoderUtil.getFromWebLocation(location)
            if (webAddress != null) {
                addresses = LinkedList()
                addresses.add(webAddress)
            }
        } catch (e: IOException) {
            Timber.e(e, e.localizedMessage)
        }

    }
    return addresses
}
