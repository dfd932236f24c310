/*
 * Lets the user pick a spot on a single-pin map and sends its postal code back to the profile
 * setup flow. Callbacks from the base map fragment (geolocation result, place lookup, accepted
 * address) read the shared location object and write "zip, address" text into the search field.
 * onSubmitLocation puts the zip into a Bundle under POSTAL_CODE, delivers it to
 * ProfileSetupFragment, logs an analytics event and goes back. The action bar is shown in onCreate
 * and hidden again in onDestroyView.
 */
package pro.theboard.common.setupflow.pages.zip

import android.content.res.ColorStateList
import android.location.Address
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.widget.AutoCompleteTextView
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.google.android.libraries.places.api.model.Place
import com.lapioworks.cards.R

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.base.map.SinglePinMapFragment
import pro.theboard.common.setupflow.ProfileSetupFragment
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.hideActionBar
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.showActionBar

class PostalCodeMapFragment : SinglePinMapFragment<Any>() {

    override val bottomMargin: Int = 0

    override fun doOnGeoLocationRetrieved(address: Address?) {
        super.doOnGeoLocationRetrieved(address)

        // Writes the geocoded postal code into the location the superclass holds; a null address
        // or location leaves the zip null.
        location?.zipCode = address?.postalCode

        // With no postal code the field is not rewritten, so the user's own search text stays.
        if (!location?.zipCode.isNullOrEmpty()) {
            val postalCodeWithAddress = "${location?.zipCode}, ${LocationUtil.composeAddressString(address)}"
            // The setText is wrapped between setSearchFocusable(false) and true, as in the other
            // callbacks, so the field is filled while it is marked non-focusable.
            setSearchFocusable(false)
            view!!.findViewById<AutoCompleteTextView>(R.id.searchView)?.setText(postalCodeWithAddress)


        }

        setSearchFocusable(true)
    }

    override fun doOnPlaceSuccessfullyRetrieved(place: Place) {
        super.doOnPlaceSuccessfullyRetrieved(place)

        // Relies on the superclass call having filled location; both zip and address must be
        // non-empty, or the field is left unchanged.
        if (!location?.zipCode.isNullOrEmpty() && !location?.address.isNullOrEmpty()) {
            val postalCodeWithAddress = "${location?.zipCode}, ${location?.address}"

            setSearchFocusable(false)
            view!!.findViewById<AutoCompleteTextView>(R.id.searchView)?.setText(postalCodeWithAddress)
        }

        setSearchFocusable(true)
    }

    override fun onSubmitLocation() {
        val bundle = Bundle()
        // zipCode may be null here; the receiver's getString with a "" default then turns it into
        // an empty string.
        bundle.putString(POSTAL_CODE, location?.zipCode)

        activity?.deliverResult(ProfileSetupFragment::class.java.canonicalName, bundle)
        // The analytics flag records whether a non-empty zip was submitted.
        AnaliticsEventHelper().setupZipMapApply(!location?.zipCode.isNullOrEmpty())
        activity?.onBackPressed()
    }

    override fun defineLocationFabVisibility() {
        // Only the tint and icon change with the location permission; the button itself stays
        // visible.
        if (LocationUtil.checkLocationPermission(activity)) {
            view!!.findViewById<FloatingActionButton>(R.id.locationFab)?.apply {
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.application_color))
                setImageResource(R.drawable.ic_my_location)
                setColorFilter(ContextCompat.getColor(context, R.color.fab_tint))
            }

        } else {
            view!!.findViewById<FloatingActionButton>(R.id.locationFab)?.apply {
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.feed_background))
                setColorFilter(ContextCompat.getColor(context, R.color.ffa2a2a2))
                setImageResource(R.drawable.ic_not_listed_location)
            }
        }
    }

    override fun acceptLocation(address: Address) {
        // Replaces the whole shared location with one built from the accepted address, dropping
        // earlier values.
        location = Location(address)

        // For example, zip "12345" gives "12345, " followed by the composed address; an empty zip
        // gives the address alone.
        val formattedAddress: String = when {
            location?.zipCode.isNullOrEmpty() -> LocationUtil.composeAddressString(address)
            else -> "${location?.zipCode}, ${LocationUtil.composeAddressString(address)}"
        }

        setSearchFocusable(false)
        view!!.findViewById<AutoCompleteTextView>(R.id.searchView)?.setText(formattedAddress)
        setSearchFocusable(true)

    }

    private fun showError(address: CharSequence?) {
        // The message is the zip error string plus a space, with "in" and the address added only
        // when the address is non-empty.
        var errorMessage = "${Sydalio.getString(R.string.setupflow_zip_error, "")} "

        if (!address.isNullOrEmpty()) {
            errorMessage += "${Sydalio.getString(R.string.in_adverb, "")} $address"
        }

        ToastBuilder()
                .setCustomView(activity, R.layout.item_toast)
                .setMessage(errorMessage)
                .setDuration(Toast.LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(Sydalio.getString(R.string.new_login_select_zip_on_map_title, ""))

        activity?.showActionBar(true)
        activity?.hideKeyBoard()
    }

    override fun onDestroyView() {
        // Hides the action bar that onCreate showed, before the view is torn down.
        activity?.hideActionBar()
        super.onDestroyView()

    }

    /**
     * This map shows no markers, so the list is always empty.
     */
    override fun generateBoardMarkers(feedbacks: List<Any>): ArrayList<BoardMarker> {
        return ArrayList()
    }

    companion object {
        /**
         * Bundle key shared with ZipPageFragment.onPageUpdate, which reads the zip back out.
         */
        const val POSTAL_CODE = "user_location_zip"

        fun newInstance(bndl: Bundle = Bundle.EMPTY): PostalCodeMapFragment {
            val fr = PostalCodeMapFragment()
            fr.arguments = bndl
            return fr
        }
    }
}
