/*
 * Builds and submits a new location-based incident report. The user picks a place through Places
 * autocomplete or a map screen, fills in contact details on a separate profile screen, writes a
 * description and attaches photos from the gallery or camera. Results from those child screens
 * arrive through receiveResult, which fills locationAddress and the name, phone and email fields.
 * retrieveReportData packs those values, plus the chosen service and the account's report
 * settings, into the Bundle that the presenter submits. Photos over the size limit are re-encoded
 * off the main thread before they reach the adapter, and selecting photos opens an action mode
 * that can remove them.
 */
package pro.theboard.common.fragments.feedback.georeport.details.new_report

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast.LENGTH_LONG
import com.sydalio.android.Sydalio
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.lapioworks.cards.R
import kotlinx.android.synthetic.main.fragment_geo_report_submit.*
import kotlinx.android.synthetic.main.fragment_geo_report_submit.view.*
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.cards.CardImageSource
import pro.theboard.common.fragments.adapter.FeedPhotoAdapter
import pro.theboard.common.fragments.adapter.GeoReportsPhotoAdapter
import pro.theboard.common.fragments.adapter.PlaceAutoCompleteAdapter
import pro.theboard.common.fragments.feedback.georeport.MainGeoReportFragment
import pro.theboard.common.fragments.feedback.georeport.details.GeoReportMapWithSearchFragment
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.network.data.models.settings.Open311ServiceSetting
import pro.theboard.network.domain.executors.DefaultExecutor
import pro.theboard.network.domain.executors.DefaultPostExecutionSubscriber
import pro.theboard.network.domain.executors.DefaultSubscriber
import pro.theboard.network.presenters.GeoReportSubmitPresenter
import pro.theboard.network.presenters.views.GeoReportSubmitView
import pro.theboard.storage.Account
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.GalleryMediaRetriever
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.NetworkUtil
import pro.theboard.utils.StorageUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.setDisplayHomeAsUp
import pro.theboard.utils.extensions.showActionBar
import pro.theboard.utils.validation.LengthFilter
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber
import java.io.File

/**
 * Serves as the presenter's view, the click listener for the place suggestion dropdown, the
 * receiver of results from child screens, and the photo adapter's upload and selection callback.
 */
class GeoReportSubmitFragment : BaseFragment(), AdapterView.OnItemClickListener,
    GeoReportSubmitView, IFragmentDeliver, FeedPhotoAdapter.OnUploadImageClickListener,
    FeedPhotoAdapter.OnImageSelectListener {

    /**
     * Created in onCreate; it reports back through onReportSubmit, showError, showLoading and
     * hideLoading.
     */
    private lateinit var presenter: GeoReportSubmitPresenter

    /**
     * The contact fields are filled only by retrieveUserInfo from the profile screen's result.
     * First and last name are required by isUserDataValid, while phone and email are optional and
     * go into the report only when non-empty.
     */
    private var firstName = ""
    private var lastName = ""
    private var phone = ""
    private var email = ""
    private var isSuccessReportSubmitState = false
    private var hasIncomingRevealAnimation = false
    private var imageSourceDialog: AlertDialog? = null
    private var photoAdapter: GeoReportsPhotoAdapter? = null
    /**
     * Camera output file. It is kept as a field because the camera result can come back without an
     * Intent, and onActivityResult then reads this file instead.
     */
    private var photoFile: File? = null
    private var service: Open311ServiceSetting? = null
    /**
     * Holds the address and coordinates. It is set by an autocomplete pick, by the map screen's
     * result, or from typed text in openLocationFragment, and it is cleared whenever the place
     * field gains focus.
     */
    private var locationAddress: Location? = null
    /**
     * Non-null only while the photo selection action mode is shown; hideActionMode and
     * onDestroyActionMode reset it.
     */
    private var mode: ActionMode? = null
    private lateinit var autoCompleteAdapter: PlaceAutoCompleteAdapter
    private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null
    private var placesClient: PlacesClient? = null
    /**
     * The last scheduled lookup, kept so that LocationTextWatcher can cancel it before posting the
     * next one.
     */
    private var findAutocompletePredictionsRunnable: Runnable? = null

    override fun getLayoutId(): Int = R.layout.fragment_geo_report_submit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
        presenter = GeoReportSubmitPresenter(this)
        placesClient = Places.createClient(context!!)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // The negation of isVisible is passed, so while this fragment is shown the other menu
        // items are hidden.
        setMenuVisibility(!isVisible, menu)
    }

    private fun setMenuVisibility(visibility: Boolean, menu: Menu?) {
        // menu!! throws on a null menu; an empty menu is skipped.
        if (menu!!.size() > 0) {

            val menuItems = (0 until menu.size()).map { menu.getItem(it) }
            // Saved and favourite items are excluded and keep whatever visibility they already
            // had.
            menuItems.filterNot {
                (it.itemId == R.id.saved_item) || (it.itemId == R.id.favourite_item)
            }.forEach {
                it.isVisible = visibility
            }
        }
    }

    override fun onDestroyView() {
        // The action mode is finished first so that its destroy callback can clear the photo
        // selection while the adapter is still in use.
        hideActionMode()
        // This requires setListeners to have run, because the helper is created there. It is
        // nulled afterwards so the next view creation builds a new one.
        softKeyboardStateHelper!!.forceSoftKeyboardClosed(view, context)
        softKeyboardStateHelper = null
        activity?.title = storedBarTitle
        super.onDestroyView()
        // Runs after super so the host rebuilds its options menu once this view is gone.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Builds the debounced lookup and also stores it in findAutocompletePredictionsRunnable so the
     * next keystroke can cancel it. The network check happens when the runnable fires, not when
     * the text changes, and every run starts a new session token.
     */
    private fun configureAutocompletePredictionsRunnable(query: String): Runnable {

        findAutocompletePredictionsRunnable = Runnable {
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Create a new token for the autocomplete session.

                val token: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()

                // Use the builder to create a FindAutocompletePredictionsRequest.
                val request: FindAutocompletePredictionsRequest = FindAutocompletePredictionsRequest.builder()
                        .setSessionToken(token)
                        .setQuery(query)
                        .build()

                val task = placesClient?.findAutocompletePredictions(request)
                // A failed task, a null result or a null prediction list leaves the adapter
                // unchanged; matches are appended through addAutocompletePredictions.
                task?.addOnCompleteListener { completedTask ->
                    // Prediction results that match the query.
                    if (!completedTask.isSuccessful) return@addOnCompleteListener
                    val response: FindAutocompletePredictionsResponse = completedTask.result ?: return@addOnCompleteListener
                    if (response.autocompletePredictions != null) {
                        autoCompleteAdapter.addAutocompletePredictions(response.autocompletePredictions)
                    }
                }
            }
        }
        return findAutocompletePredictionsRunnable!!
    }

    /**
     * autoCompleteAdapter is lateinit and is assigned only here, so this must run before the place
     * field gets focus or a suggestion is picked.
     */
    private fun configurePlaceAutoComplete() {
        if (context != null && isAdded) {
            autoCompleteAdapter = PlaceAutoCompleteAdapter(requireContext())
            requireView().place.setAdapter(autoCompleteAdapter)
            requireView().place.onItemClickListener = this
        }
    }

    /**
     * A pick fills the field and creates a new Location holding only the address. Its coordinates
     * arrive later through fetchPlace, and if that fetch fails they stay unset.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        activity?.let {
            it.hideKeyBoard()
        }

        val item = autoCompleteAdapter.getItem(position)
        if (item != null) {
            // getFullText(null) returns the full suggestion text without style spans.
            val primaryText = item.getFullText(null).toString()

            requireView().place?.let { Sydalio.setText(it, primaryText) }
            locationAddress = Location()
            locationAddress!!.address = primaryText

            val placeId = item.placeId

            // Only LAT_LNG is read from the response; ID and ADDRESS are requested alongside it.
            val placeFields: List<Place.Field> =
                listOf(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS)

            // Construct a request object, passing the place ID and fields array.
            val request: FetchPlaceRequest = FetchPlaceRequest.builder(placeId, placeFields).build()
            placesClient?.fetchPlace(request)?.addOnSuccessListener { response ->

                val place: Place = response.place
                // Writes the coordinates into the same Location object created above, which
                // retrieveReportData later reads.
                locationAddress!!.latLng = place.latLng
            }
        }
    }

    /**
     * Arguments are read first so the service and title are known. The photo list is set up before
     * the listeners, and restoreUserInfo refills the contact field from values that survive when
     * the view is recreated.
     */
    override fun initializeViews() {
        activity?.showActionBar(true)
        retrieveArguments()
        initRecycleView()
        markImportantFields()
        setupFilters()
        restoreUserInfo()
        setListeners()

        configurePlaceAutoComplete()
    }

    private fun setListeners() {
        userInfo.setOnClickListener {
            openUserInfoFragment()
        }
        // The focus listener drops the previous location, and the text watcher debounces
        // autocomplete lookups.
        place.onFocusChangeListener = PlaceFocusChangeListener()
        place.addTextChangedListener(LocationTextWatcher())
        locationImage.setOnClickListener {
            onLocatioButtonClick()
        }
        submit.setOnClickListener {
            onRequestSubmitClick()
        }

        // Watches the activity's content view for keyboard changes; onDestroyView closes the
        // keyboard and releases this helper.
        softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(context, activity!!.findViewById(android.R.id.content))
        softKeyboardStateHelper!!.addSoftKeyboardStateListener(keyboardListener)
    }

    private fun markImportantFields() {
        // Appends an asterisk to the hints of the three fields that the three validators require.
        locationInputLay.hint = "${locationInputLay.hint}*"
        userInfoInputLay.hint = "${userInfoInputLay.hint}*"
        descriptionInputLay.hint = "${descriptionInputLay.hint}*"
    }

    private fun retrieveArguments() {
        // With null arguments neither step runs, so no title is set here.
        if (arguments != null) {
            retrieveAnimationSettings()
            retrieveServiceCode()
        }
    }

    private fun retrieveAnimationSettings() {
        if (arguments != null) {
            // getBoolean returns false when the key is missing, which skips the reveal animation.
            hasIncomingRevealAnimation = arguments!!.getBoolean("reveal_animation_tag")

            // Animation
            if (hasIncomingRevealAnimation) {
                if (arguments!!.containsKey("arg_reveal_setting")) {
                    val animationSetting: AnimationUtil.RevealAnimationSetting? =
                        arguments!!.getParcelable("arg_reveal_setting")
                    if (animationSetting != null) {
                        AnimationUtil.registerCircularRevealAnimation(
                                activity!!.findViewById(android.R.id.content),
                                animationSetting)
                    }
                }
            }
        }
    }

    private fun retrieveServiceCode() {
        // When the service is missing or its name is empty, the title falls back to the generic
        // new-report string.
        if (arguments!!.containsKey("geo_report_service_code")) {
            service = arguments!!.getParcelable("geo_report_service_code")
        }

        if (service != null && TextUtils.isEmpty(service!!.name).not()) {
            setTitle(service?.name!!)
        } else {
            setTitle(Sydalio.getString(R.string.geo_report_new_report_title, ""))
        }
    }

    override fun onSelectImage(adapterPosition: Int, photo: ImageIncident?) {

        // The first selection starts the action mode, whose callback inflates the counter view.
        // Later selections only update that counter, and clearing the last selection ends the
        // mode.
        if (photoAdapter!!.hasSelectedPhoto()) {

            if (mode == null) {
                // The cast throws if the host activity is not an AppCompatActivity.
                mode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            } else {
                val loCustomView = mode!!.customView
                // customView is the TextView set in onCreateActionMode.
                Sydalio.setText(loCustomView as TextView, getActionModeTitle())
            }
        } else {
            hideActionMode()
        }
    }

    private fun hideActionMode() {
        if (mode != null) {
            // finish() triggers onDestroyActionMode, which clears the selection and also resets
            // mode.
            mode!!.finish()
            mode = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the camera returns no Intent, the file prepared in
        // getPhotoFromCamera is used instead, provided the camera actually wrote bytes to it.
        if (resultCode == Activity.RESULT_OK && data != null) {

            try {
                // getImagePath can throw, for example when photoFile is null for the camera code.
                // The exception is logged instead of propagating.
                val photoPath = getImagePath(requestCode, data)
                if (photoPath.isNotEmpty()) {
                    handleImageFile(photoPath)
                }
            } catch (e: Exception) {
                Timber.e(e, e.message)
            }
        } else if (photoFile != null) {
            if (photoFile!!.length() > 0) {
                handleImageFile(photoFile!!.absolutePath)
            }
        }
    }

    private fun handleImageFile(photoPath: String) {
        // A file within GEO_REPORT_IMAGE_SIZE is added as it is; a larger one is re-encoded first.
        if (GalleryMediaRetriever.isFileSizeAvailable(photoPath, GEO_REPORT_IMAGE_SIZE)) {
            photoAdapter!!.addItem(photoPath)
        } else {
            compressImageSource(photoPath)
        }
    }

    /**
     * Decoding runs on a DefaultExecutor scheduler, and the result is delivered on the
     * post-execution scheduler. The mapped value is a path that is size-checked again; if it is
     * still too large, an error is shown and the photo is not added.
     */
    private fun compressImageSource(photoPath: String) {
        showLoading()
        Observable.just(photoPath)
                .map { GraphicUtil.decodeAndReturnBitmap(photoPath) }
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribe(object : DefaultSubscriber<String>() {

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Hiding the loading state also re-enables the fields that showLoading
                        // disabled.
                        hideLoading()
                    }

                    override fun onNext(cameraUri: String) {
                        super.onNext(cameraUri)
                        hideLoading()
                        if (GalleryMediaRetriever.isFileSizeAvailable(cameraUri, GEO_REPORT_IMAGE_SIZE)) {
                            photoAdapter!!.addItem(cameraUri)
                        } else {
                            showError(Sydalio.getString(R.string.geo_report_error_too_big_image, ""))
                        }
                    }
                })
    }

    private fun getImagePath(requestCode: Int, data: Intent): String {
        var photoPath = ""
        when (requestCode) {
            // The gallery code is the one used by dispatchChoosePictureIntent and the camera code
            // the one used by getPhotoFromCamera. Any other code leaves the path empty, and the caller then
            // ignores the result.
            0, CardImageSource.GALLERY_REQUEST_CODE -> {
                // A content Uri is turned into a file path; a null Uri leaves the path empty.
                val loImageUri = data.data
                if (loImageUri != null) {
                    photoPath = UrlUtils.getFilePathFromProvider(loImageUri)
                }
            }
            // For the camera, the returned Intent is ignored and the prepared file is used.
            CardImageSource.CAMERA_REQUEST_CODE -> photoPath = photoFile!!.absolutePath
        }
        return photoPath
    }

    override fun onUploadClick() {
        showChooserDialog()
    }

    private fun showChooserDialog() {

        // The dialog is built once and reused. Each button dismisses it before starting its
        // source.
        if (imageSourceDialog == null) {

            val activity = activity!!
            val dialogView = activity.layoutInflater
                    .inflate(R.layout.dialog_select_photo_source, null)
            dialogView.findViewById<View>(R.id.imagebutton_Gallery_DialogSelectPhotoSource)
                    .setOnClickListener { getPhotoFromGallery() }
            dialogView.findViewById<View>(R.id.imagebutton_Camera_DialogSelectPhotoSource).setOnClickListener { getPhotoFromCamera() }
            imageSourceDialog = AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .create()
        }
        imageSourceDialog!!.show()
    }

    private fun getPhotoFromGallery() {
        imageSourceDialog!!.dismiss()
        checkForGalleryPermission()
    }

    private fun checkForGalleryPermission() {
        (activity as BaseActivity).attemptRequestPermissions(BaseActivity.IMAGE_PERMISSION_REQUEST_CODE
        ) { dispatchChoosePictureIntent() }
    }

    private fun dispatchChoosePictureIntent() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and an image type returns a content Uri in
        // the result's data.
        val kitKatExternalStoragePermissionIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        kitKatExternalStoragePermissionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        kitKatExternalStoragePermissionIntent.type = "image/*"
        // Started through the activity returned by context(), whereas the camera intent is started
        // from the fragment itself.
        context().startActivityForResult(kitKatExternalStoragePermissionIntent, CardImageSource.GALLERY_REQUEST_CODE)
    }

    private fun getPhotoFromCamera() {
        imageSourceDialog!!.dismiss()

        // Ensure that there's an app to handle our intent
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val activity = activity!!
        // A null result means no app handles image capture, and nothing happens.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {

            // Create the File where the photo should go
            photoFile = StorageUtil.createImageFile()

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = GalleryMediaRetriever.retriveFileFromCacheDir(activity, photoFile!!)
                // EXTRA_OUTPUT makes the camera write the full image to this Uri, which is why
                // photoFile is read when the result comes back.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, CardImageSource.CAMERA_REQUEST_CODE)
            }
        }
    }

    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        requireView().photoList.layoutManager = layoutManager
        // The adapter is kept across view recreations, so attached photos survive, and its
        // listeners are pointed at this fragment again each time.
        if (photoAdapter == null)
            photoAdapter = GeoReportsPhotoAdapter(activity!!)
        photoAdapter!!.setOnUploadImageClickListener(this)
        photoAdapter!!.setOnImageDeleteClickListener(this)
        requireView().photoList.adapter = photoAdapter
    }

    private fun setupFilters() {
        // The same LengthFilter(1000) instance is applied to all three input fields.
        val inputFilters: Array<InputFilter> = arrayOf(LengthFilter(1000))
        place.filters = inputFilters
        userInfo.filters = inputFilters
        description.filters = inputFilters
    }

    private fun setFieldsEnable(isEnable: Boolean) {
        // While the fragment is not visible, the call does nothing, so no views are touched.
        if (isVisible) {
            locationInputLay.isEnabled = isEnable
            userInfoInputLay.isEnabled = isEnable
            descriptionInputLay.isEnabled = isEnable
            locationImage.isEnabled = isEnable
            photoList.isEnabled = isEnable
            submit.isEnabled = isEnable
        }
    }

    /**
     * Re-enables the form and confirms the submission, then saves the report data with its id.
     * service_feedback is added only after addGeoReportToOwnerSaved has been called with the
     * bundle, and then the bundle is delivered to the main geo report screen.
     */
    override fun onReportSubmit(reportId: String) {
        setFieldsEnable(true)
        ToastBuilder()
            .setCustomView(activity, R.layout.item_toast)
            .setMessage(Sydalio.getString(R.string.geo_report_submit_success, ""))
            .setDuration(LENGTH_LONG)
            .build()
            .show()
        val reportData = retrieveReportData()
        reportData.putString("service_list_id", reportId)
        presenter.addGeoReportToOwnerSaved(reportData)
        reportData.putBoolean("service_feedback", true)

        activity?.let { it.deliverResult(MainGeoReportFragment::class.java.canonicalName, reportData) }
        // Set before the screen closes below.
        isSuccessReportSubmitState = true
        // Back leaves this screen; the service list beneath it, if there is one, closes on SKIP_SCREEN.
        activity?.onBackPressed()
        // Delivered after the back press so the service screen receives SKIP_SCREEN.
        activity?.deliverResult(GeoReportServiceSubmitFragment::class.java.canonicalName, Bundle().apply { putBoolean(SKIP_SCREEN, true) })

        activity?.let { it.setDisplayHomeAsUp(false) }
    }

    override fun showLoading() {
        // Both loading methods act only while the fragment is visible.
        if (isVisible) {
            progressBar.visibility = View.VISIBLE
            setFieldsEnable(false)
        }
    }

    override fun hideLoading() {
        if (isVisible) {
            progressBar.visibility = View.INVISIBLE
            setFieldsEnable(true)
        }
    }

    override fun showError(message: String?) {
        // The toast is shown only while visible, but the message is always logged and
        // setFieldsEnable is always called.
        if (isVisible) {
            ToastBuilder()
                .setCustomView(activity, R.layout.item_toast)
                .setMessage(message)
                .setDuration(LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
        }
        Timber.e(message)
        setFieldsEnable(true)
    }

    /**
     * Throws when the fragment is detached.
     */
    override fun context(): Activity = activity!!

    private fun onRequestSubmitClick() {
        // The && chain stops at the first failing check, so only that field shows an error. For
        // example, with no location and no description, only the location error appears.
        if (isLocationValid() && isUserDataValid() && isDescriptionValid()) {
            if (!photoAdapter!!.isContentSizeAvailable) {
                showError(Sydalio.getString(R.string.geo_report_error_too_big_image, ""))
            } else {
                // The fields stay disabled until the presenter answers with onReportSubmit or
                // showError.
                setFieldsEnable(false)
                val reportData = retrieveReportData()
                presenter.submitGeoReportRequest(reportData)
                KeyboardUtil.hideKeyBoard(view!!.submit, activity)
                resetAllErrors()
            }
        }
    }

    private fun retrieveReportData(): Bundle {
        val accountReportSettings = Account.getAccountSettings().getOpen311ReportSettings()
        val reportData = Bundle()

        // Photos map to media keys by position. Indexes 0 to 2 fill keys 1 to 3, and a fourth
        // photo at index 3 matches no branch and is left out.
        val photos = photoAdapter!!.collection

        photos.forEachIndexed { index, imageIncident ->

            when (index) {
                0 -> reportData.putString("pro.theboard.hyvinka_media_1", imageIncident.source)
                1 -> reportData.putString("pro.theboard.hyvinka_media_2", imageIncident.source)
                2 -> reportData.putString("pro.theboard.hyvinka_media_3", imageIncident.source)
            }
        }

        reportData.putString("pro.theboard.hyvinka_api_key", accountReportSettings.apiKey)
        reportData.putString("pro.theboard.hyvinka_jurisdiction_id",
                accountReportSettings.jurisdictionId)

        // The service code and name are sent only when the account lists services and a service
        // was passed in.
        if (accountReportSettings.services.size > 0 && service != null) {
            reportData.putString("pro.theboard.hyvinka_service_code", service!!.serviceCode)
            reportData.putString("pro.theboard.hyvinka_service_name", service!!.name)
        }

        // The description is trimmed before it is stored; isDescriptionValid checks the untrimmed
        // text.
        val trim = description.text.toString().trim()
        reportData.putString("pro.theboard.hyvinka_description", trim)
        reportData.putString("pro.theboard.hyvinka_first_name", firstName)
        reportData.putString("pro.theboard.hyvinka_last_name", lastName)
        // locationAddress must be non-null here, and its coordinates are taken from latLng.
        reportData.putDouble("pro.theboard.hyvinka_lat", locationAddress!!.latLng.latitude)
        reportData.putDouble("pro.theboard.hyvinka_lon", locationAddress!!.latLng.longitude)
        reportData.putString("pro.theboard.hyvinka_location_parameter", locationAddress!!.address)
        reportData.putBoolean("pro.theboard.hyvinka_stored", true)

        // Empty phone and email values are omitted, not sent as empty strings.
        if (!TextUtils.isEmpty(phone)) {
            reportData.putString("pro.theboard.hyvinka_phone", phone)
        }
        if (!TextUtils.isEmpty(email)) {
            reportData.putString("pro.theboard.hyvinka_email", email)
        }
        return reportData
    }

    private fun resetAllErrors() {
        locationInputLay.error = null
        userInfoInputLay.error = null
        descriptionInputLay.error = null
    }

    private fun isLocationValid(): Boolean {
        val valid = true
        // The location must exist and carry both lat and lon; otherwise the error is shown on the
        // location field.
        if (locationAddress == null || locationAddress!!.lat == null || locationAddress!!.lon == null) {
            locationInputLay.error =
                Sydalio.getString(R.string.geo_report_location_error, "")
            return false
        }
        return valid
    }

    private fun isUserDataValid(): Boolean {
        var valid = true
        // Both names are required; phone and email are not checked.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            userInfoInputLay.error =
                Sydalio.getString(R.string.geo_report_profile_error, "")
            valid = false
        }
        return valid
    }

    private fun isDescriptionValid(): Boolean {
        var valid = true
        if (TextUtils.isEmpty(description.text)) {
            descriptionInputLay.error =
                Sydalio.getString(R.string.geo_report_description_error, "")
            valid = false
        }
        return valid
    }

    override fun receiveResult(bndl: Bundle?) {

        // Child screens deliver results here. Each retriever applies its values only if its own
        // key is present, so one bundle can carry location, user data or both.
        if (bndl != null) {
            retrieveLocation(bndl)
            retrieveUserInfo(bndl)
        }
    }

    private fun retrieveUserInfo(bndl: Bundle) {
        if (bndl.containsKey("pro.theboard.hyvinka_first_name")) {
            // A missing key becomes an empty string. The field then shows first name, last name
            // and email separated by commas, unlike restoreUserInfo, which shows only the names.
            firstName = bndl.getString("pro.theboard.hyvinka_first_name", "")
            lastName = bndl.getString("pro.theboard.hyvinka_last_name", "")
            phone = bndl.getString("pro.theboard.hyvinka_phone", "")
            email = bndl.getString("pro.theboard.hyvinka_email", "")
            val fullName = "$firstName, $lastName, $email"
            Sydalio.setText(userInfo, fullName)
        }
    }

    private fun retrieveLocation(bndl: Bundle) {
        if (bndl.containsKey("feed_incident_location_tag")) {
            locationAddress = bndl.getParcelable("feed_incident_location_tag")

            if (locationAddress != null) {
                // The address is shown only when it is non-empty and the fragment is not detached;
                // the coordinates from the bundle are kept either way.
                if (TextUtils.isEmpty(locationAddress!!.address).not() && isDetached.not()) {
                    setAddressWithoutFocus(locationAddress!!.address!!)
                }
            }
        }
    }

    private fun retrieveRevealSettings(): AnimationUtil.RevealAnimationSetting? {
        // Adds the action bar height to centerY. For example, a centerY of 300 with a resolved
        // actionBarSize of 168 px becomes 468. statusBarSize holds that action bar height, or 0
        // when the attribute does not resolve or there is no activity.
        if (arguments != null) {
            if (arguments!!.containsKey("arg_reveal_setting")) {
                val animationSetting =
                    arguments!!.getParcelable<AnimationUtil.RevealAnimationSetting>("arg_reveal_setting")
                if (animationSetting != null) {
                    //apply height of toolbar offset to revealAnimation setting in order to fix coordinates
                    var statusBarSize = 0
                    val tv = TypedValue()
                    if (activity != null) {
                        if (activity!!.theme
                                .resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            statusBarSize = TypedValue.complexToDimensionPixelSize(tv.data,
                                    resources.displayMetrics)
                        }
                    }
                    animationSetting.centerY = animationSetting.centerY + statusBarSize
                }
                // When the key exists but holds null, null is returned.
                return animationSetting
            }
        }
        return null
    }

    private fun restoreUserInfo() {
        // The field is refilled only when both names are present, using the form "first last".
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            val fullName = "$firstName $lastName"
            Sydalio.setText(userInfo, fullName)
        }
    }

    /**
     * Debounces autocomplete. Each edit cancels the pending lookup and posts a new one 500 ms
     * later, so typing "ma", "mai" and "main" within that window queries only "main".
     */
    private inner class LocationTextWatcher : TextWatcher {

        /**
         * Created on the main thread, so the posted lookups also run on the main thread.
         */
        private val mHandler = Handler()
        private val mInternalDelay: Long = 500 //milliseconds

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //noop
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            //noop
        }

        override fun afterTextChanged(s: Editable?) {

            if (findAutocompletePredictionsRunnable != null) {
                // The field holds the runnable most recently built by
                // configureAutocompletePredictionsRunnable, so this cancels the previously posted
                // lookup.
                mHandler.removeCallbacks(findAutocompletePredictionsRunnable)
            }

            //Set the new delay runnable
            mHandler.postDelayed(configureAutocompletePredictionsRunnable(s.toString()), mInternalDelay)
        }
    }

    private fun onLocatioButtonClick() {
        openLocationFragment()
    }

    private fun openLocationFragment() {
        resetAllErrors()
        KeyboardUtil.hideKeyBoard(view, activity)
        hideActionMode()
        val locationBundle = Bundle()
        // An existing location is passed on as it is. Otherwise any typed text is wrapped in a
        // Location holding only the address, and an empty field passes nothing. The map screen
        // returns its pick through receiveResult.
        if (locationAddress != null) {
            locationBundle.putParcelable("feed_incident_location_tag", locationAddress)
        } else {
            val address = place?.text?.toString()
            if (TextUtils.isEmpty(address).not()) {
                locationAddress = Location()
                locationAddress?.address = place?.text.toString()
                locationBundle.putParcelable("feed_incident_location_tag", locationAddress)
            }
        }
        activity?.let { it.addFragment(GeoReportMapWithSearchFragment.newInstance(locationBundle),
                GeoReportMapWithSearchFragment::class.java.canonicalName, true) }
    }

    private fun openUserInfoFragment() {
        KeyboardUtil.hideKeyBoard(view, context)
        userInfoInputLay!!.error = null
        // Passes the current contact values so the profile screen starts prefilled; its result
        // comes back through retrieveUserInfo.
        val userInfo = Bundle()
        userInfo.putString("pro.theboard.hyvinka_first_name", firstName)
        userInfo.putString("pro.theboard.hyvinka_last_name", lastName)
        userInfo.putString("pro.theboard.hyvinka_phone", phone)
        userInfo.putString("pro.theboard.hyvinka_email", email)
        val fragment: UserEditProfileFragment = UserEditProfileFragment.newInstance(userInfo)
        activity?.let { it.addFragment(fragment, UserEditProfileFragment::class.java.canonicalName, true) }
    }

    private fun setAddressWithoutFocus(address: String) {
        // Making a focused view non-focusable clears its focus, so the text is set without the
        // field gaining focus, which would clear locationAddress. Focus is then allowed again. The
        // text watcher still runs a lookup for the new text.
        place?.isFocusable = false
        place?.let { Sydalio.setText(it, address) }
        place?.isFocusable = true
        place?.isFocusableInTouchMode = true
    }

    private fun inflateActionModeView(): TextView {
        val loActionModeView = LayoutInflater.from(activity)
                .inflate(R.layout.item_actionmode, null) as TextView
        Sydalio.setText(loActionModeView, getActionModeTitle())
        return loActionModeView
    }

    private fun getActionModeTitle(): String {
        val title = Sydalio.getString(R.string.count_label, "")

        // The title is the count label followed by the number of selected photos, for example the
        // label plus "2".
        return "$title ${photoAdapter?.selectedSize}"
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // The status bar turns white while the mode is shown.
            activity?.window?.statusBarColor = Color.WHITE
            // Stored as customView so onSelectImage can update the counter text later.
            actionMode.customView = inflateActionModeView()
            val menuInflater = actionMode.menuInflater

            menuInflater.inflate(R.menu.remove_menu, menu)
            Sydalio.localizeMenu(menuInflater, R.menu.remove_menu, menu)
            return true
        }

        /**
         * Returning false reports that the menu was not changed.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // Any item click ends the mode, and only remove_item deletes the selected photos
            // first.
            if (menuItem.itemId == R.id.remove_item) {
                photoAdapter!!.removeSelectedPhotos()
            }
            actionMode.finish()
            return true
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            // Clears the selection and resets mode, so the next selection starts a new action
            // mode.
            photoAdapter?.cancelSelectedPhotos()
            mode = null
        }
    }

    private inner class PlaceFocusChangeListener : View.OnFocusChangeListener {

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Gaining focus clears the errors and drops the previous location, so a new place must
            // be picked or typed; the dropdown is then refreshed.
            if (hasFocus) {
                resetAllErrors()
                locationAddress = null
                autoCompleteAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {

        @JvmField
        var SKIP_SCREEN = "skip_screen"
        @JvmField
        var GEO_REPORT_IMAGE_SIZE = 2097152L
        const val GEO_REPORT_SOURCES_SIZE = 4000000L
    }
}
