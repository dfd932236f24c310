/*
 * Runs the settings screen, keeping a location switch and a notification switch in step with the
 * device's real state and sending taps to permission requests or system settings. initializeViews
 * sets the title, the permission label and the click listeners; onResume then reloads both
 * switches from the current permission and the stored notification flag. Returning with
 * SETTINGS_REQUEST_CODE builds a GoogleApiClient, and its connection callback checks location
 * settings before setting the switch. Most methods reach views through view!!, so they must run
 * only while the fragment's view exists.
 */
package pro.theboard.common.fragments.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.lapioworks.cards.R

import pro.theboard.common.base.BaseActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.storage.Account
import pro.theboard.storage.BoardSettings
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.GeocoderUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class SettingsFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Compared in onActivityResult to start the location-settings check; being a var, any
         * caller can change the code that is matched.
         */
        var SETTINGS_REQUEST_CODE = 1

        fun newInstance(bndl: Bundle) = SettingsFragment().apply {
            arguments = bndl
        }
    }

    /**
     * Set to true by the permission-request callback or by a successful settings check, and never
     * set back to false in this class.
     */
    var isGlobalPermissionPermitted: Boolean = false
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Read once when the fragment is built; the cast throws ClassCastException if the account
     * settings are another type.
     */
    private val settings: BoardSettings = Account.getAccountSettings() as BoardSettings
    private var userStatusInSystem: Account.UserLogStatus? = Account.getUserProfile().userStatusInSystem
    override fun getLayoutId(): Int = R.layout.fragment_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Runs each time the menu is prepared, so favourite_item stays hidden on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        setMenuVisibility(false, menu)
        super.onPrepareOptionsMenu(menu)
    }

    override fun initializeViews() {
        activity?.setDisplayHomeAsUp(true)
        setTitle(Sydalio.getString(R.string.settings, ""))
        userStatusInSystem = Account.getUserProfile().userStatusInSystem
        setData()
        setListeners()
    }

    /**
     * Reloads both switches here so that changes made in system settings show when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        synchronizedLocationState()
        (view!!.findViewById<SwitchCompat>(R.id.csEnableNotification)).isChecked = settings.isNotificationPermitted
    }

    override fun onDestroyView() {
        disconnectGClient()
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // v!! throws if a null view is ever passed.
        when (v!!.id) {
            pro.theboard.hyvinka.R.id.locationRoot -> onLocationClick()
            pro.theboard.hyvinka.R.id.notificationRoot -> ApplicationUtil.openNotificationSettings(activity)
            R.id.privacyPolicy -> UrlUtils.openLinkCustomTabs(activity, settings.privacyPolicyUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_REQUEST_CODE) {
            retrieveLocationPermission()
        }
        // returning from the GPS settings request
        else if (requestCode == 1638) {
            // Checks the switch whatever resultCode came back.
            view!!.findViewById<SwitchCompat>(R.id.csEnableLocation).isChecked = true
        }
    }


    /**
     * Sets the switch to the current permission first, then branches on it: if it is granted, the
     * app details page opens; if not, the permission is requested. If the activity is not a
     * BaseActivity and the permission is missing, the tap does nothing more.
     */
    private fun onLocationClick() {
        (view!!.findViewById<SwitchCompat>(R.id.csEnableLocation)).isChecked =
                LocationUtil.checkLocationPermission(activity)

        if ((view!!.findViewById<SwitchCompat>(R.id.csEnableLocation)).isChecked) {
           openRuntimePermissionScreen()
        }
        else if(activity is BaseActivity) {
            (activity as BaseActivity).attemptRequestPermissions(BaseActivity.LOCATION_PERMISSION_REQUEST_CODE) {
                // Runs only when the permission request's callback fires.
                isGlobalPermissionPermitted = true
                view!!.findViewById<SwitchCompat>(R.id.csEnableLocation).isChecked = true
            }
        }
    }

    private fun synchronizedLocationState() {
        val isLocationPermitted = LocationUtil.checkLocationPermission(activity)

        with(view!!.findViewById<SwitchCompat>(R.id.csEnableLocation))
        {
            isChecked = isLocationPermitted
        }
    }


    /**
     * Started with startActivity rather than for a result, so its return does not reach
     * onActivityResult; onResume updates the switch instead.
     */
    private fun openRuntimePermissionScreen() {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = Uri.fromParts("package", ApplicationUtil.getPackageName(), null)
        intent.data = uri
        startActivity(intent)
    }

    private fun setData() {
        Sydalio.setText(view!!.findViewById<TextView>(R.id.permissionTag),
                Sydalio.getString(R.string.profile_permission_tag, "").toUpperCase())
    }

    /**
     * Inside with(this), this is still the fragment, so its onClick receives taps from both rows.
     */
    private fun setListeners() = with(this) {
        view!!.findViewById<RelativeLayout>(R.id.notificationRoot).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.locationRoot).setOnClickListener(this)
    }



    private fun setMenuVisibility(visibility: Boolean, menu: Menu?) {
        if (menu!!.size() > 0) {
            (0..(menu.size() - 1)).map {
                menu.getItem(it)
            }.filter { it.itemId == R.id.favourite_item }
                    .forEach { it.isVisible = visibility }
        }
    }

    /**
     * Connecting is asynchronous; the settings check happens later in
     * GoogleApiListener.onConnected.
     */
    private fun retrieveLocationPermission() {
        val listener = GoogleApiListener()
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(listener)
                .build()
        mGoogleApiClient!!.connect()
    }

    inner class GoogleApiListener : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        override fun onConnected(bundle: Bundle?) {
            val builder = GeocoderUtil.createLocationRequest(60000, 20000, 5f)

            val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder)

            // A SUCCESS result marks the permission granted and checks the switch, and
            // SETTINGS_CHANGE_UNAVAILABLE unchecks it. Any other status code leaves the switch
            // unchanged.
            result.setResultCallback({ locationSettingsResult ->
                val status = locationSettingsResult.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        isGlobalPermissionPermitted = true
                        (view!!.findViewById<SwitchCompat>(R.id.csEnableLocation)).isChecked = true
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        (view!!.findViewById<SwitchCompat>(R.id.csEnableLocation)).isChecked = false
                    }
                }
            })
        }

        /**
         * A suspended or failed connection does nothing, so the switch keeps its last state.
         */
        override fun onConnectionSuspended(cause: Int) {}
        override fun onConnectionFailed(connectionResult: ConnectionResult) {
        }
    }

    private fun disconnectGClient() {
        // Does nothing when no client has been built.
        mGoogleApiClient?.disconnect()
    }
}
