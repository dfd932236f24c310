/*
 * Gives every screen a common base: it sets the layout, forwards action-bar calls to the support
 * action bar, and runs actions that need runtime permissions through a stored callback.
 * attemptRequestPermissions saves the callback and either runs it at once or asks the system.
 * onRequestPermissionsResult then runs it, or shows a snackbar leading to the app settings on
 * denial. For location, a grant first connects a GoogleApiClient and checks the device location
 * settings. The callback runs on success, or after the resolution dialog returns through
 * onActivityResult. User-facing strings are fetched through Sydalio.
 */
package pro.theboard.common.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.sydalio.android.Sydalio
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.lapioworks.cards.R
import kotlin.Unit
import pro.theboard.common.fragments.cards.IActionBarNavigation
import pro.theboard.common.fragments.settings.SettingsFragment
import pro.theboard.utils.GeocoderUtil
import pro.theboard.utils.LocationUtil
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), IActionBarNavigation {

    /**
     * Created only in retrieveLocationPermission; it is disconnected once the settings check
     * succeeds or once the resolution dialog returns in onActivityResult.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Holds the callback from the latest attemptRequestPermissions call. A later call replaces it,
     * and it is never cleared after running, so a later location result can run it again.
     */
    private var onPermissionGrantedCallback: (() -> Unit)? = null
    private val systemVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    companion object {
        /**
         * These codes tag both the permission requests and their results. The location code is
         * also used to start the resolution dialog, so onActivityResult recognises its return by
         * the same value.
         */
        const val CAMERA_PERMISSION_REQUEST_CODE = 9
        const val IMAGE_PERMISSION_REQUEST_CODE = 7
        const val LOCATION_PERMISSION_REQUEST_CODE = 8
    }

    private val CAMERA = Manifest.permission.CAMERA
    private val WRITE_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    private val READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    private val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A layout id of zero or less skips setContentView, leaving subclasses to build their
        // views themselves.
        if (getLayoutId() > 0) setContentView(getLayoutId())
        // initialize runs after the content view is set, so overrides can look up views in it.
        initialize()
    }

    override fun showActionBar() {
        supportActionBar?.show()
    }

    override fun hideActionBar() {
        supportActionBar?.hide()
    }

    /**
     * With no action bar this reports false rather than failing.
     */
    override fun isActionBarVisible(): Boolean = supportActionBar?.isShowing ?: false

    override fun setDisplayHomeAsUp(isEnabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(isEnabled)
    }

    override fun setSubTitle(subtitle: String) {
        supportActionBar?.subtitle = subtitle
    }

    protected open fun initialize() {}

    protected abstract fun getLayoutId(): Int

    protected val fragmentBackStackEntryCount: Int
        get() = supportFragmentManager.backStackEntryCount


    /**
     * The callback is stored before any branch so the asynchronous result path can find it. A
     * request code outside the three handled ones stores it but neither requests nor invokes
     * anything.
     */
    fun attemptRequestPermissions(requestCode: Int, onPermissionGrantedCallback: () -> Unit) {
        this.onPermissionGrantedCallback = onPermissionGrantedCallback
        when (requestCode) {
            IMAGE_PERMISSION_REQUEST_CODE -> if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(READ_EXTERNAL_STORAGE), IMAGE_PERMISSION_REQUEST_CODE)
            } else {
                onPermissionGrantedCallback.invoke()
            }
            // When location is already granted the callback runs at once, skipping the device
            // location-settings check that follows a fresh grant.
            LOCATION_PERMISSION_REQUEST_CODE -> if (!LocationUtil.checkLocationPermission(this)) {
                ActivityCompat.requestPermissions(this, arrayOf(FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            } else {
                onPermissionGrantedCallback.invoke()
            }
            CAMERA_PERMISSION_REQUEST_CODE -> {
                val readStorage = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                val camera = ContextCompat.checkSelfPermission(this, CAMERA)
                val writeStorage = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)

                // If any one of the three is missing, all three are requested together; the
                // callback runs here only when every check passes.
                if (readStorage != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED || writeStorage != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE), CAMERA_PERMISSION_REQUEST_CODE)
                } else {
                    onPermissionGrantedCallback.invoke()
                }
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touch events go to Sydalio first; the return value is always the normal dispatch
        // result.
        Sydalio.dispatchTouchEvent(ev, this)
        return super.dispatchTouchEvent(ev)
    }

    override fun getResources(): Resources {
        // The application's resources are used once an application is attached; before that the
        // activity's own resources are returned.
        return if (application != null) application.resources else super.getResources()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Image and camera grants run the stored callback directly; a missing callback is
            // skipped.
            IMAGE_PERMISSION_REQUEST_CODE -> if (isPermissionGranted(permissions, grantResults)) {
                onPermissionGrantedCallback?.invoke()
            } else {
                showNoPermissionSnackbar(R.string.snack_bar_image_description, R.string.toast_image_description)
            }
            LOCATION_PERMISSION_REQUEST_CODE -> if (isPermissionGranted(permissions, grantResults)) {
                // A location grant does not run the callback yet; it first checks the device
                // location settings, and the callback waits until they are satisfied.
                retrieveLocationPermission()
            } else {
                showNoPermissionSnackbar(R.string.snack_bar_location_description, R.string.toast_location_description)
            }
            CAMERA_PERMISSION_REQUEST_CODE -> if (isPermissionGranted(permissions, grantResults)) {
                onPermissionGrantedCallback?.invoke()
            } else {
                showNoPermissionSnackbar(R.string.snack_bar_image_description, R.string.toast_image_description)
            }
        }
    }

    /**
     * Shows [Snackbar] with given message and action which will navigate to the application settings.
     * @param snackBarStringId ID of the string resource to show on [Snackbar]
     * @param toastStringId    ID of the string resource to show on [Toast]
     */
    private fun showNoPermissionSnackbar(snackBarStringId: Int, toastStringId: Int) {
        // An empty string is the fallback when Sydalio has no value for the id.
        val snackbarString = Sydalio.getString(snackBarStringId, "")
        val toastString: String  = Sydalio.getString(toastStringId, "")
        val action = Sydalio.getString(R.string.settings, "")
        // Without a view with id rl_content in the layout, the denial is silent.
        val content = findViewById<View>(R.id.rl_content)
        if (content != null) {
            Snackbar.make(content, snackbarString, Snackbar.LENGTH_LONG)
                    .setAction(action) {
                        Toast.makeText(this@BaseActivity, toastString, Toast.LENGTH_SHORT).show()
                        openApplicationSettings()
                    }.show()
        }
    }

    /**
     * Opens application settings using [Intent]
     */
    private fun openApplicationSettings() {
        // The package URI opens this app's own details page; the result comes back through
        // onActivityResult under SettingsFragment's request code, which this class does not act
        // on.
        val packageUri = Uri.parse("package:" + applicationContext.packageName)
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        startActivityForResult(appSettings, SettingsFragment.SETTINGS_REQUEST_CODE)
    }

    /**
     * Shows default permission dialog, so user can request to temporarily enable location
     */
    private fun retrieveLocationPermission() {
        // The settings check waits until the client connects; a suspended connection is ignored.
        mGoogleApiClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                val mLocationRequest = GeocoderUtil.createLocationRequest(60000L, 20000L, 5.0F)
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        mLocationRequest).setResultCallback { result ->
                    val status = result.status
                    // Any status other than SUCCESS or RESOLUTION_REQUIRED ends here: the client
                    // stays connected and the callback does not run.
                    when (status.statusCode) {
                        LocationSettingsStatusCodes.SUCCESS -> {
                            if (mGoogleApiClient != null) {
                                mGoogleApiClient!!.disconnect()
                            }
                            if (onPermissionGrantedCallback != null) {
                                onPermissionGrantedCallback!!.invoke()
                            }
                        }
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> showSettingSatisfiedLocationDialog(status)
                        else -> {
                        }
                    }
                }
            }

            override fun onConnectionSuspended(i: Int) {

            }
        }).build()
        mGoogleApiClient!!.connect()
    }

    /**
     * Shows location satisfaction dialog if the result of the [com.google.android.gms.location.SettingsApi.checkLocationSettings]
     * is [com.google.android.gms.location.LocationSettingsStatusCodes.RESOLUTION_REQUIRED]
     * @param status value used to start [Status#startResolutionForResult]
     */
    private fun showSettingSatisfiedLocationDialog(status: Status?) {
        try {
            // A null status does nothing. The dialog's outcome arrives in onActivityResult under
            // LOCATION_PERMISSION_REQUEST_CODE.
            status?.startResolutionForResult(this, LOCATION_PERMISSION_REQUEST_CODE)
        } catch (exc: IntentSender.SendIntentException) {
            // A failed launch is only logged, so the callback never runs for that request.
            Timber.e(exc)
        }

    }

    protected fun isPermissionGranted(permissions: Array<String>, grantResults: IntArray): Boolean {
        // Every entry must be granted, and an empty result from a cancelled request counts as
        // denied.
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The callback runs whatever resultCode the resolution dialog returned, once the client is
        // disconnected.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient!!.disconnect()
            }
            if (onPermissionGrantedCallback != null) {
                onPermissionGrantedCallback!!.invoke()
            }
        }
    }

    protected fun clearFragmentBackStack() {
        val manager = supportFragmentManager
        val backStackCount = manager.backStackEntryCount
        // The loop runs as many times as there were entries before the first pop; each pass pops
        // with a null name and the inclusive flag.
        for (i in 0 until backStackCount) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun attachBaseContext(context: Context?) {
        // Wrapping the base context lets Sydalio serve the strings for this activity.
        super.attachBaseContext(Sydalio.wrap(context))
    }
}
