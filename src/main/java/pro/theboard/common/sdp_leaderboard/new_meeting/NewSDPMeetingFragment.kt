/*
 * Shows a map where the user places one pin and records a meeting there, then shows either a plain
 * success dialog or a rewards dialog. The attach step builds the view-model factory, which the
 * activity-created step needs to get the view model. Submitting goes through a confirm dialog,
 * fills the view model's bundle with count, address, coordinates and zip code, and watches the
 * returned LiveData, which leads to the error or success handling. That bundle lives on the view
 * model, so resubmissions after an error reuse the values already stored there. If onAttach gets a
 * null context the factory is never set, and onActivityCreated then throws on the uninitialized
 * lateinit.
 */
package pro.theboard.common.sdp_leaderboard.new_meeting

import android.annotation.SuppressLint
import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.lapioworks.cards.R

import kotlinx.coroutines.launch

import pro.theboard.common.base.map.BaseMapFragment
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.base.map.SingleMarkerRenderer
import pro.theboard.common.base.map.SinglePinMapFragment
import pro.theboard.common.custom_views.ToggleNumberCounter
import pro.theboard.common.sdp_leaderboard.GamificationMainFragment
import pro.theboard.common.sdp_leaderboard.popup.AchievementsDialogFragment
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.meeting.LocationData
import pro.theboard.network.data.models.gamification.meeting.LocationGeometry
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.models.gamification.rewards.Achievements
import pro.theboard.network.data.models.gamification.rewards.Levels
import pro.theboard.network.data.models.gamification.rewards.Rewards
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.setDisplayHomeAsUp

/**
 * Besides the map hooks it implements OnDismissListener, and its onDismiss leaves the screen by
 * pressing back.
 */
class NewSDPMeetingFragment : SinglePinMapFragment<Any>(), DialogInterface.OnDismissListener {

    /**
     * Despite its name this holds the view-model factory, not a repository; it is assigned only in
     * onAttach and read in onActivityCreated.
     */
    private lateinit var gamificationRepository : ViewModelProvider.NewInstanceFactory

    /**
     * Both dialogs are kept in fields so onStop can dismiss whichever is open.
     */
    private var dialogSubmit : Dialog? = null
    private var dialogAchievements : DialogFragment? = null
    /**
     * Set only on devices below API level M, so onDestroyView has a listener to unregister.
     */
    private var locationListener : LocationListener? = null

    private lateinit var viewModel: NewMeetingsViewModel

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // The base setup runs first so the camera move acts on a prepared map.
        moveToUserLocation()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.setDisplayHomeAsUp(true)
        setTitle(Sydalio.getString(R.string.leaderboard_add_meeting_title, ""))
        context?.let {
            // Each API service gets its own connectivity interceptor built from the attaching
            // context.
            gamificationRepository = NewMeetingViewModelFactory(ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService.invoke(ConnectivityInterceprorImpl(it)))),
                    GamificationRepositoryImpl(GamificationDataSourceImpl(GamificationApiService.invoke(ConnectivityInterceprorImpl(it)))))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so its bundle outlives a single submission
        // and survives configuration changes.
        viewModel = ViewModelProviders.of(this, gamificationRepository).get(NewMeetingsViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // If a location or markers already exist when returning to the screen, the action bar for
        // confirming the pin is shown again.
        if (location != null || markerCount > 0) {
            showActionModeBar()
        }
    }

    override fun onDestroyView() {
        // Undoes the title and home-as-up set in onAttach.
        restorePreviousTitle()
        activity?.setDisplayHomeAsUp(false)
        // Without this the location manager would keep calling into a fragment whose view is gone.
        locationListener?.let {
            (activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(it)
        }
        locationListener = null
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>): ClusterRenderer<BoardMarker> {
        return SingleMarkerRenderer(activity, map, clusterManager)
    }

    override fun onStop() {
        dialogSubmit?.dismiss()
        // dismissAllowingStateLoss is used because onStop can run after state is saved, when a
        // plain dismiss would throw.
        dialogAchievements?.dismissAllowingStateLoss()
        super.onStop()
    }

    override fun generateBoardMarkers(feedbacks: List<Any>): List<BoardMarker> {
        // The pinned location is the only marker, so no markers are built from data and the list
        // is always empty.
        return ArrayList<BoardMarker>()
    }

    override fun onSubmitLocation() {
        // With no pin chosen an error is shown and no dialog opens.
        when(location) {
            null -> showLocationError()
            else -> showSubmitDialog()
        }
    }

    private fun showSubmitDialog() {
        // With no address the title ends in a bare newline.
        val address = location?.address ?: ""
        val title = Sydalio.getString(R.string.leaderboard_add_meeting_confirm_dialog_title, "") + "\n" + address
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_do_not_show_again, null)
        dialogLayout.findViewById<TextView>(R.id.message)?.let {
            it.setText(Sydalio.getString(R.string.leaderboard_add_meeting_confirm_participants_dialog_message, ""))
        }
        // The counter is read when Confirm is pressed, not now, so it carries the user's final
        // choice.
        val toggleNumberCounter = dialogLayout.findViewById<ToggleNumberCounter>(R.id.toggleNumberCounter)
        // Throws if the fragment is no longer attached to a context.
        dialogSubmit = AlertDialog.Builder(context!!)
                .setTitle(title)
                .setView(dialogLayout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.button_confirm) { dialog, which ->
                    submitLocationMeeting(toggleNumberCounter.value)
                    dialog.dismiss()
                    // Closes the action bar after confirming, so the pin can't be submitted twice
                    // from it.
                    modeMenu?.finish()
                }
                .create()
        dialogSubmit?.show()
    }

    /**
     * Defaults to one meeting when no count is given.
     */
    private fun submitLocationMeeting(meetingsCount : Int = 1) {
        launch {
            // If location is null this block is skipped and the submission uses whatever the
            // bundle still holds from before.
            location?.let {
                val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.VISIBLE

                // Because the bundle persists, a missing address is removed explicitly rather than
                // left over from an earlier submission.
                viewModel.bndl.putInt(Meeting.COUNT, meetingsCount)
                if (!it.address.isNullOrEmpty()) {
                    viewModel.bndl.putString(LocationData.ADDRESS, it.address)
                } else {
                    viewModel.bndl.remove(LocationData.ADDRESS)
                }
                val lon = it.lon
                val lat = it.lat
                // Longitude comes first in the list: lon 13.4 and lat 52.5 give [13.4, 52.5].
                viewModel.bndl.putParcelable(LocationGeometry.TAG, LocationGeometry(doubleArrayOf(lon, lat).toList()))
                // Spaces are stripped, so "10 115" becomes "10115"; a null or blank result is sent
                // as "Unknown".
                val queueNote = it.zipCode?.replace(" ", "")
                if (queueNote.isNullOrBlank()) {
                    viewModel.bndl.putStringArray(LocationData.TAG, arrayOf("Unknown"))
                } else {
                    viewModel.bndl.putStringArray(LocationData.TAG, arrayOf(queueNote))
                }
            }
            // Suspends until the view model hands back the LiveData carrying the server result.
            val data = viewModel.submitMeeting().await()
            val observer = Observer<LiveDataValueWrapper<Meeting>> {
                when {
                    // Code 999 resubmits with the count chosen in the dialog, and builds a fresh
                    // observer each time; nothing here bounds how often this repeats.
                    it != null && !it.isSuccessful && it.code == 999 -> submitLocationMeeting(viewModel.bndl.getInt(Meeting.COUNT))
                    it != null && !it.isSuccessful -> doOnError(it.localizrMessage, it.code)
                    it != null && it.isSuccessful -> doOnSuccess(it)
                }
            }
            // If the LiveData already has an active observer, this new one is not attached, and
            // results go only to the existing observer.
            if (data.hasActiveObservers().not()) {
                data.observe(this@NewSDPMeetingFragment, observer)
            }
        }
    }

    /**
     * A 400 is retried through a settings refresh when the stored refresh time exceeds 60*1000,
     * meaning 60,000; -1 is ignored; any other code shows an error toast and hides the progress
     * bar.
     */
    internal fun doOnError(message : String?, code : Int) {
        val applicationSettings = Account.getAccountSettings()
        val savedTime = applicationSettings.getGamificationTokenRefreshTime()
        when(code) {
            400 -> {
                if (savedTime > 60*1000) {
                    // Refresh gamification settings, then resubmit the meeting
                    launch {
                        val data = viewModel.getGamificationSettings().await()
                        // The refresh time is saved on every emission, even a failed one; only a
                        // successful refresh resubmits with the stored count and stops observing,
                        // so after a failure the observer stays attached.
                        data.observe(this@NewSDPMeetingFragment, Observer<LiveDataValueWrapper<GamificationSettings>> {
                            Account.getAccountSettings().saveGamificationTokenRefreshTime()
                            it?.let {
                                if (it.isSuccessful) {
                                    submitLocationMeeting(viewModel.bndl.getInt(Meeting.COUNT))
                                    data.removeObservers(this@NewSDPMeetingFragment)
                                }
                            }
                        })
                    }
                } else {
                    ToastBuilder().setCustomView(activity, R.layout.item_toast)
                            .setMessage(Sydalio.getString(R.string.something_went_wrong, ""))
                            .setDuration((Toast.LENGTH_LONG))
                            .setImage(R.drawable.ic_error)
                            .build()
                            .show()
                    // Hiding the progress bar lets the user try again.
                    view?.findViewById<ProgressBar>(R.id.progressBar)
                            ?.visibility = View.GONE
                }
            }
            -1 -> return
            else -> {
                ToastBuilder().setCustomView(activity, R.layout.item_toast)
                        .setMessage(Sydalio.getString(R.string.something_went_wrong, ""))
                        .setDuration((Toast.LENGTH_LONG))
                        .setImage(R.drawable.ic_error)
                        .build()
                        .show()
                view?.findViewById<ProgressBar>(R.id.progressBar)
                        ?.visibility = View.GONE
            }
        }
    }

    /**
     * A null or unsuccessful wrapper shows nothing, but the progress bar is still hidden at the
     * end.
     */
    internal fun doOnSuccess(meetings : LiveDataValueWrapper<Meeting>?) {
        meetings?.let {
            if (it.isSuccessful) {
                // The plain dialog appears only when both achievements and levels are null; if
                // either exists the rewards path runs, which may show nothing at all when neither
                // has a completed list.
                if (meetings.value?.rewards?.achievements == null && meetings.value?.rewards?.levels == null) {
                    showSuccessfulDialog()
                } else {
                    // value is non-null here, since the check above found a non-null rewards field
                    // through it.
                    showRewardsDialog(meetings.value!!.rewards)
                }

                // Tells the main gamification screen, keyed by its canonical class name, that a
                // meeting was added.
                activity?.deliverResult(GamificationMainFragment::class.java.canonicalName, Bundle().apply {
                    putBoolean(Meeting.TAG, true)
                })
            }
        }
        view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.INVISIBLE
    }

    private fun showSuccessfulDialog() {
        context?.run {
            // Pressing OK leaves this screen with a back press.
            AlertDialog.Builder(this@run)
                    .setMessage(Sydalio.getString(R.string.leaderboard_add_meeting_confirm_success_message, ""))
                    .setPositiveButton(R.string.button_ok) { dialog, which ->
                        activity?.onBackPressed()
                    }
                    .create()
                    .show()
        }
    }

    private fun showRewardsDialog(rewards: Rewards?) {
        val rewardsArguments = Bundle()
        // Only the completed lists are passed to the rewards dialog.
        rewards?.achievements?.completed?.let {
            rewardsArguments.putParcelableArrayList(Achievements.TAG, it)
        }
        rewards?.levels?.completed?.let {
            rewardsArguments.putParcelableArrayList(Levels.TAG, it)
        }
        // An empty bundle shows no dialog and the screen stays open.
        if (rewardsArguments.isEmpty.not()){
            dialogAchievements = AchievementsDialogFragment().apply {
                setStyle(DialogFragment.STYLE_NORMAL, 0)
                arguments = rewardsArguments
            }
            val transaction = childFragmentManager.beginTransaction()
            // Removing a dialog already shown under the same tag stops two rewards dialogs from
            // stacking.
            childFragmentManager.findFragmentByTag(AchievementsDialogFragment.TAG)?.let {
                transaction.remove(it)
            }
            transaction.addToBackStack(null)
            dialogAchievements?.show(transaction, AchievementsDialogFragment.TAG)
        }
    }

    override fun onDismiss(dialog : DialogInterface?) {
        // Closing a dialog that reports here leaves the screen, just as the success dialog's OK
        // does.
        activity?.onBackPressed()
    }

    /**
     * The lint warning is suppressed because permission is checked at runtime before any location
     * call.
     */
    @SuppressLint("MissingPermission")
    private fun moveToUserLocation() {
        val applicationSettings = Account.getAccountSettings()
        // Needs both the app's own location setting and the system permission; if either is
        // missing the camera stays where it is.
        if (applicationSettings.isLocationPermitted && LocationUtil.checkLocationPermission(activity)) {
            // From API level M onward the last known fused location is used once; older levels ask
            // the network provider for updates with no time or distance limit, and the listener is
            // removed when the view is destroyed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // lastLocation can be null, and then the camera does not move; on this path the
                // move is not animated, unlike the older-device path.
                LocationServices.getFusedLocationProviderClient(activity!!).lastLocation.addOnSuccessListener {
                    it?.let { location ->
                        moveCameraToPlace(LatLng(location.latitude, location.longitude), BaseMapFragment.DETAILED_LOCATION_ZOOM)
                    }
                }
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: android.location.Location?) {
                        location?.let {
                            animationMoveCameraToPlace(LatLng(it.latitude, it.longitude), BaseMapFragment.DETAILED_LOCATION_ZOOM)
                        }
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    }
                    override fun onProviderEnabled(provider: String?) {
                    }
                    override fun onProviderDisabled(provider: String?) {
                    }
                }
                // Kept so onDestroyView can unregister it.
                locationListener = listener
                (activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener)
            }
        }
    }

    companion object {
        /**
         * The given bundle becomes the fragment's arguments unchanged.
         */
        fun newInstance(bndl: Bundle): NewSDPMeetingFragment {
            return NewSDPMeetingFragment().apply {
                arguments = bndl
            }
        }
    }
}
