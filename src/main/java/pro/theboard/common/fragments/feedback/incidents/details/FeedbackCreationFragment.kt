/*
 * Collects a feedback report, checks it and sends it with its photos. Photos from the gallery or
 * camera arrive in onActivityResult, are re-encoded when over the size limit, then added to
 * FeedPhotoAdapter and uploaded at once. One LiveData observer brings the upload results back and
 * updates each photo's status by its path. A submit either sends straight away or sets
 * isSubmitPending and uploads the remaining photos again, and the upload observer sends once all
 * of them are done. The send result comes through a second observer guarded by isSubmitting; then
 * the form closes or shows an error.
 */
package pro.theboard.common.fragments.feedback.incidents.details

import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast.LENGTH_LONG

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.io.File

import kotlinx.android.synthetic.main.fragment_feedback_creation.*

import pro.theboard.common.base.BaseActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.cards.CardImageSource
import pro.theboard.common.fragments.adapter.FeedPhotoAdapter
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.spinner_adapter.AbstractSpinnerAdapter
import pro.theboard.common.fragments.adapter.spinner_adapter.FeedCategoriesAdapter
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.network.domain.executors.DefaultExecutor
import pro.theboard.network.domain.executors.DefaultPostExecutionSubscriber
import pro.theboard.network.domain.executors.DefaultSubscriber
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.GalleryMediaRetriever
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.StorageUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.setDisplayHomeAsUp
import pro.theboard.utils.extensions.showActionBar

import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Form for a new feedback: a category, a location picked on LocationFeedbackMapFragment, a
 * description and up to three photos. Each photo is uploaded as soon as it is added; the feedback
 * is sent through the activity-scoped FeedbackModelView once every photo is uploaded, so the list
 * and map screens get the new feedback from the same model.
 */
open class FeedbackCreationFragment : BaseFragment(), FeedPhotoAdapter.OnUploadImageClickListener,
        FeedPhotoAdapter.OnImageSelectListener {

    /**
     * Scoped to the activity, so every fragment of that activity shares one FeedbackModelView; the
     * !! throws if this runs while the fragment is detached.
     */
    private val modelProvider: FeedbackModelView by lazy {
        ViewModelProviders.of(activity!!).get(FeedbackModelView::class.java)
    }

    /**
     * Rebuilt on every categories update.
     */
    private var categoryAdapter: FeedCategoriesAdapter? = null
    /**
     * null means no category is chosen, and isCategoryValid then blocks the submit.
     */
    private var selectedCategory: FilterCategory? = null
    /**
     * Set only through receiveResult from the map screen.
     */
    private var feedbackLocation: Location? = null
    private var photoAdapter: FeedPhotoAdapter? = null
    /**
     * Camera target, kept from starting the camera until its result arrives and then cleared.
     */
    private var photoFile: File? = null
    /**
     * Built on first use and reused for every later pick.
     */
    private var imageSourceDialog: AlertDialog? = null
    /**
     * Action mode for the selected photos; null while none is shown.
     */
    private var mode: ActionMode? = null
    private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null
    /**
     * Registered once. Keeping the reference stops a second observer from being added on later
     * uploads.
     */
    private var uploadObserver: Observer<FeedbackModelView.ImageUploadProcessWrapper>? = null
    /**
     * Non-null only while a send is waiting for its result.
     */
    private var submitObserver: Observer<Feedback>? = null

    /**
     * True while a submit waits for photo uploads to finish; the upload observer then sends the
     * feedback.
     */
    private var isSubmitPending = false

    /**
     * The shared model keeps its last feedback, which LiveData hands to a new observer at once;
     * only values posted after the submit started count as its result.
     */
    private var isSubmitting = false

    override fun getLayoutId(): Int = R.layout.fragment_feedback_creation

    override fun initializeViews() {
        activity?.showActionBar(true)
        setTitle(Sydalio.getString(R.string.feed_new_feedback_title, ""))
        // The reveal plays only when the opener passed its start setting.
        arguments?.getParcelable<AnimationUtil.RevealAnimationSetting>("arg_reveal_setting")?.let {
            AnimationUtil.registerCircularRevealAnimation(requireView(), it)
        }
        initRecycleView()
        showLocation()
        setListeners()
        observeCategories()
    }

    /**
     * Runs before the view goes: it ends the action mode and closes the keyboard, drops the
     * helper, hides the home button and calls restorePreviousTitle.
     */
    override fun onDestroyView() {
        hideActionMode()
        softKeyboardStateHelper?.forceSoftKeyboardClosed(view, context)
        softKeyboardStateHelper = null
        activity?.setDisplayHomeAsUp(false)
        restorePreviousTitle()
        super.onDestroyView()
    }

    /**
     * Leaves the form, going back to the screen that opened it.
     */
    open fun exitFromFragment() {
        // Being open, this can be overridden by a subclass to change how the form closes after a
        // successful send.
        activity?.onBackPressed()
    }

    private fun setListeners() {
        locationField.setOnClickListener { openLocationFragment() }
        submit.setOnClickListener { onSubmitClick() }
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the prompt, so category i sits at position i + 1.
                selectedCategory = if (position >= AbstractSpinnerAdapter.DEFAULT_OPTION) {
                    categoryAdapter?.getCategory(position - AbstractSpinnerAdapter.DEFAULT_OPTION)
                } else {
                    null
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedCategory = null
            }
        }

        // The helper watches the activity's content view; onDestroyView closes it and drops it.
        softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(context, activity!!.findViewById(android.R.id.content))
        softKeyboardStateHelper!!.addSoftKeyboardStateListener(keyboardListener)
    }

    private fun observeCategories() {
        // Observed with the view's lifecycle, so the observer ends with the view and a rebuilt
        // view observes again. A null list gives an empty adapter.
        modelProvider.categories.observe(viewLifecycleOwner, Observer { categories ->
            val adapter = FeedCategoriesAdapter.createAdapterWithSydalioArray(requireContext(),
                    android.R.layout.simple_spinner_item, ArrayList(categories ?: emptyList<FilterCategory>())) as FeedCategoriesAdapter
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            categoryAdapter = adapter
            // The chosen category is kept when the list is reloaded, if it is still offered.
            val chosen = selectedCategory
            categorySpinner.adapter = adapter
            if (chosen != null) {
                // If the kept category is now at index 2 of the list, the spinner selects position
                // 3, one past the prompt.
                val index = categories?.indexOf(chosen) ?: -1
                if (index >= 0) categorySpinner.setSelection(index + AbstractSpinnerAdapter.DEFAULT_OPTION)
            }
        })
    }

    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        photoList.layoutManager = layoutManager
        // Created once per fragment, so the photos survive a rebuilt view; it gets this fragment's
        // listeners again on every build.
        if (photoAdapter == null)
            photoAdapter = FeedPhotoAdapter(activity!!)
        photoAdapter!!.setOnUploadImageClickListener(this)
        photoAdapter!!.setOnImageDeleteClickListener(this)
        photoList.adapter = photoAdapter
    }

    /**
     * Opens the map; the chosen location comes back through receiveResult, addressed by this
     * fragment's tag.
     */
    private fun openLocationFragment() {
        locationInputLay.error = null
        KeyboardUtil.hideKeyBoard(view, activity)
        hideActionMode()
        val bundle = Bundle()
        bundle.putString("feedback_submit_tag", tag)
        if (feedbackLocation != null) {
            // The earlier choice, if there is one, goes to the map as well.
            bundle.putParcelable("feed_incident_location_tag", feedbackLocation)
        }
        activity?.addFragment(LocationFeedbackMapFragment.newInstance(bundle),
                LocationFeedbackMapFragment::class.java.canonicalName, true)
    }

    override fun receiveResult(bndl: Bundle?) {
        if (bndl != null && bndl.containsKey("feed_incident_location_tag")) {
            feedbackLocation = bndl.getParcelable("feed_incident_location_tag")
            // The result may come while the view is gone. The location is kept either way, and
            // initializeViews shows it through showLocation.
            if (view != null) {
                locationInputLay.error = null
                showLocation()
            }
        }
    }

    /**
     * Shows the address of the chosen location, or its coordinates when it has no address.
     */
    private fun showLocation() {
        val chosen = feedbackLocation ?: return
        // For example, a location without an address shows as 50.45, 30.52.
        val text = if (TextUtils.isEmpty(chosen.address)) "${chosen.lat}, ${chosen.lon}" else chosen.address
        Sydalio.setText(locationField, text)
    }

    /* ---------------- Photos ---------------- */

    override fun onUploadClick() {
        showChooserDialog()
    }

    /**
     * Each button dismisses the dialog before asking for permission.
     */
    private fun showChooserDialog() {
        if (imageSourceDialog == null) {
            val activity = activity!!
            val dialogView = activity.layoutInflater
                    .inflate(R.layout.dialog_select_photo_source, null)
            dialogView.findViewById<View>(R.id.imagebutton_Gallery_DialogSelectPhotoSource)
                    .setOnClickListener { getPhotoFromGallery() }
            dialogView.findViewById<View>(R.id.imagebutton_Camera_DialogSelectPhotoSource)
                    .setOnClickListener { getPhotoFromCamera() }
            imageSourceDialog = AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .create()
        }
        imageSourceDialog!!.show()
    }

    private fun getPhotoFromGallery() {
        imageSourceDialog!!.dismiss()
        (activity as BaseActivity).attemptRequestPermissions(BaseActivity.IMAGE_PERMISSION_REQUEST_CODE) { dispatchChoosePictureIntent() }
    }

    private fun dispatchChoosePictureIntent() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE offers only image documents that can be
        // opened as a stream.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // Started from the activity with code 3; MainActivity passes the result on to the fragment
        // on top of its container, which is this form.
        activity?.startActivityForResult(intent, CardImageSource.GALLERY_REQUEST_CODE)
    }

    private fun getPhotoFromCamera() {
        imageSourceDialog!!.dismiss()
        (activity as BaseActivity).attemptRequestPermissions(BaseActivity.CAMERA_PERMISSION_REQUEST_CODE) { dispatchTakePictureIntent() }
    }

    private fun dispatchTakePictureIntent() {
        val activity = activity ?: return
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity gives null when no app can take a picture, and then nothing starts.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            photoFile = StorageUtil.createImageFile()
            if (photoFile != null) {
                // The camera writes into photoFile; its path is read back in onActivityResult.
                val photoURI = GalleryMediaRetriever.retriveFileFromCacheDir(activity, photoFile!!)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Started from the fragment, unlike the gallery, so the result comes straight to
                // onActivityResult here.
                startActivityForResult(takePictureIntent, CardImageSource.CAMERA_REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        // Any exception from reading the result is logged and the photo is dropped.
        try {
            when (requestCode) {
                CardImageSource.GALLERY_REQUEST_CODE -> data?.data?.let {
                    // The provider URI is turned into a file path; an empty path is ignored.
                    val photoPath = UrlUtils.getFilePathFromProvider(it)
                    if (photoPath.isNotEmpty()) handleImageFile(photoPath)
                }
                CardImageSource.CAMERA_REQUEST_CODE -> {
                    // A zero-length file means the camera wrote nothing.
                    val file = photoFile
                    // Cleared before use, so a later result cannot pick up this file again.
                    photoFile = null
                    if (file != null && file.length() > 0) handleImageFile(file.absolutePath)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, e.message)
        }
    }

    /**
     * Photos within FEEDBACK_IMAGE_SIZE are added as they are; larger ones are re-encoded off the
     * main thread first.
     */
    private fun handleImageFile(photoPath: String) {
        if (GalleryMediaRetriever.isFileSizeAvailable(photoPath, FEEDBACK_IMAGE_SIZE)) {
            addPhoto(photoPath)
        } else {
            compressImageSource(photoPath)
        }
    }

    private fun compressImageSource(photoPath: String) {
        showLoading()
        // Decoding runs on DefaultExecutor threads and the result comes back on the post-execution
        // scheduler. A file still over the limit after re-encoding is rejected, not added.
        Observable.just(photoPath)
                .map { GraphicUtil.decodeAndReturnBitmap(photoPath) }
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribe(object : DefaultSubscriber<String>() {

                    override fun onError(e: Throwable) {
                        // The base handling runs first; an error only ends the loading state.
                        super.onError(e)
                        hideLoading()
                    }

                    override fun onNext(compressedPath: String) {
                        super.onNext(compressedPath)
                        hideLoading()
                        if (GalleryMediaRetriever.isFileSizeAvailable(compressedPath, FEEDBACK_IMAGE_SIZE)) {
                            addPhoto(compressedPath)
                        } else {
                            showError(Sydalio.getString(R.string.geo_report_error_too_big_image, ""))
                        }
                    }
                })
    }

    /**
     * The photo is shown at once as being processed and its upload starts.
     */
    private fun addPhoto(photoPath: String) {
        photoAdapter?.addItem(photoPath)
        uploadPhoto(photoPath)
    }

    private fun uploadPhoto(photoPath: String) {
        // Only the first call registers the observer, on the LiveData that call returns.
        val uploads = modelProvider.uploadPhoto(photoPath)
        if (uploadObserver == null) {
            uploadObserver = Observer { doOnPhotoUploaded(it) }
            // Observed with the fragment's own lifecycle, so the observer outlives view rebuilds
            // just as the photo adapter does.
            uploads.observe(this, uploadObserver!!)
        }
    }

    /**
     * Results are matched to the photos by their local path; a result for a path this form does
     * not hold changes nothing.
     */
    private fun doOnPhotoUploaded(result: FeedbackModelView.ImageUploadProcessWrapper?) {
        result ?: return
        val adapter = photoAdapter ?: return
        when (result.status) {
            FeedbackModelView.RequestStatus.SUCCESS -> {
                // With two photos and a waiting submit, the first SUCCESS leaves isPhotosReady
                // false and the second sends the feedback. A path the adapter does not hold
                // returns false and sends nothing.
                if (adapter.updateImageUploadStatus(result.source, FeedPhotoAdapter.UploadStatus.DONE)
                        && isSubmitPending && adapter.isPhotosReady) {
                    isSubmitPending = false
                    sendFeedback()
                }
            }
            FeedbackModelView.RequestStatus.ERROR -> {
                // ERROR resets the photo to NONE, so the next submit uploads it again, and it
                // cancels a waiting submit.
                if (adapter.updateImageUploadStatus(result.source, FeedPhotoAdapter.UploadStatus.NONE)
                        && isSubmitPending) {
                    isSubmitPending = false
                    hideLoading()
                    showError(Sydalio.getString(R.string.feed_image_upload_error, ""))
                }
            }
            else -> {
            }
        }
    }

    /**
     * The first selection starts the action mode, later ones update its count, and clearing every
     * selection ends it.
     */
    override fun onSelectImage(position: Int, imageURL: ImageIncident?) {
        if (photoAdapter!!.hasSelectedPhoto()) {
            if (mode == null) {
                // Requires an AppCompatActivity host; ActionModeCallback builds the title view
                // that shows the count.
                mode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            } else {
                // Only the count in the existing title view changes.
                Sydalio.setText(mode!!.customView as TextView, getActionModeTitle())
            }
        } else {
            hideActionMode()
        }
    }

    private fun hideActionMode() {
        if (mode != null) {
            // finish runs onDestroyActionMode, which clears the photo selection.
            mode!!.finish()
            mode = null
        }
    }

    private fun getActionModeTitle(): String {
        val title = Sydalio.getString(R.string.count_label, "")
        // The label and the selected count, joined by a space.
        return "$title ${photoAdapter?.selectedSize}"
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            val customView = LayoutInflater.from(activity).inflate(R.layout.item_actionmode, null) as TextView
            Sydalio.setText(customView, getActionModeTitle())
            actionMode.customView = customView
            actionMode.menuInflater.inflate(R.menu.remove_menu, menu)
            Sydalio.localizeMenu(actionMode.menuInflater, R.menu.remove_menu, menu)
            return true
        }

        /**
         * Nothing changes after creation, so false tells the mode nothing was updated.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // Only the remove item deletes photos. Any item ends the mode, and ending it clears
            // what is still selected.
            if (menuItem.itemId == R.id.remove_item) {
                photoAdapter!!.removeSelectedPhotos()
            }
            actionMode.finish()
            return true
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            photoAdapter?.cancelSelectedPhotos()
            mode = null
        }
    }

    /* ---------------- Submit ---------------- */

    /**
     * The checks short-circuit, so only the first missing field shows its error. Photos that
     * failed to upload are sent again and the feedback follows once all are uploaded.
     */
    private fun onSubmitClick() {
        resetAllErrors()
        if (isCategoryValid() && isLocationValid() && isDescriptionValid()) {
            val adapter = photoAdapter!!
            // When the adapter reports its content size as unavailable, the submit stops with the
            // too-big-image error before anything is sent.
            if (!adapter.isContentSizeAvailable) {
                showError(Sydalio.getString(R.string.geo_report_error_too_big_image, ""))
                return
            }
            KeyboardUtil.hideKeyBoard(submit, activity)
            showLoading()
            // With every photo uploaded, the feedback goes at once. Otherwise each photo not yet
            // uploaded is marked in progress and uploaded again, and doOnPhotoUploaded sends the
            // feedback once all succeed.
            if (adapter.isPhotosReady) {
                sendFeedback()
            } else {
                isSubmitPending = true
                adapter.notUploadedYetImages.forEach {
                    adapter.updateImageUploadStatus(it, FeedPhotoAdapter.UploadStatus.PRECESSING)
                    uploadPhoto(it.source)
                }
            }
        }
    }

    private fun sendFeedback() {
        val feedback = Feedback()
        // One category is sent, as a one-element array.
        feedback.setCategories(intArrayOf(selectedCategory!!.id))
        feedback.addLocation(feedbackLocation)
        feedback.description = description.text.toString().trim()
        feedback.setImages(photoAdapter!!.collection)

        val result: LiveData<Feedback> = modelProvider.getActiveFeedback()
        if (submitObserver == null) {
            submitObserver = Observer { if (isSubmitting) doOnFeedbackSubmitted(it) }
            // false while observing, so the value LiveData replays on observe is ignored.
            isSubmitting = false
            result.observe(this, submitObserver!!)
        }
        // Set after observe and before the request, so only the answer to this request passes the
        // guard.
        isSubmitting = true
        modelProvider.submitFeedback(feedback)
    }

    /**
     * The model posts the created feedback on success and null on failure.
     */
    private fun doOnFeedbackSubmitted(feedback: Feedback?) {
        isSubmitting = false
        // Removed after one result, so the next submit registers a fresh observer and again skips
        // the replayed value.
        submitObserver?.let { modelProvider.getActiveFeedback().removeObserver(it) }
        submitObserver = null
        hideLoading()
        if (feedback != null) {
            ToastBuilder()
                    .setCustomView(activity, R.layout.item_toast)
                    .setMessage(Sydalio.getString(R.string.feed_submit_success, ""))
                    .setDuration(LENGTH_LONG)
                    .build()
                    .show()
            activity?.hideKeyBoard()
            exitFromFragment()
        } else {
            showError(Sydalio.getString(R.string.feed_submit_error, ""))
        }
    }

    private fun isCategoryValid(): Boolean {
        // The spinner has no error text of its own, so the message shows as a toast.
        if (selectedCategory == null) {
            showError(Sydalio.getString(R.string.feed_category_error, ""))
            return false
        }
        return true
    }

    private fun isLocationValid(): Boolean {
        // A location whose latLng is null fails just like a missing location.
        if (feedbackLocation?.latLng == null) {
            locationInputLay.error = Sydalio.getString(R.string.geo_report_location_error, "")
            return false
        }
        return true
    }

    private fun isDescriptionValid(): Boolean {
        // Text made only of whitespace counts as empty.
        if (TextUtils.isEmpty(description.text.toString().trim())) {
            descriptionInputLay.error = Sydalio.getString(R.string.geo_report_description_error, "")
            return false
        }
        return true
    }

    private fun resetAllErrors() {
        locationInputLay.error = null
        descriptionInputLay.error = null
    }

    private fun setFieldsEnable(isEnable: Boolean) {
        // Skipped unless the fragment is visible, because the synthetic view properties need the
        // fragment's view.
        if (isVisible) {
            categorySpinner.isEnabled = isEnable
            locationInputLay.isEnabled = isEnable
            locationField.isEnabled = isEnable
            descriptionInputLay.isEnabled = isEnable
            photoList.isEnabled = isEnable
            submit.isEnabled = isEnable
        }
    }

    private fun showLoading() {
        if (isVisible) {
            progressBar.visibility = View.VISIBLE
            setFieldsEnable(false)
        }
    }

    private fun hideLoading() {
        if (isVisible) {
            // INVISIBLE keeps the progress bar's space, so the form does not shift when loading
            // ends.
            progressBar.visibility = View.INVISIBLE
            setFieldsEnable(true)
        }
    }

    private fun showError(message: String?) {
        if (isVisible) {
            ToastBuilder()
                    .setCustomView(activity, R.layout.item_toast)
                    .setMessage(message)
                    .setDuration(LENGTH_LONG)
                    .setImage(R.drawable.ic_error)
                    .build()
                    .show()
        }
        // Logged even when nothing is visible and no toast appears.
        Timber.e(message)
    }

    companion object {

        /**
         * Limit passed to GalleryMediaRetriever.isFileSizeAvailable for each photo, both before
         * and after re-encoding.
         */
        const val FEEDBACK_IMAGE_SIZE = 2097152L

        /**
         * @param bndl arguments; "arg_reveal_setting" holds the reveal animation start.
         */
        fun newInstance(bndl: Bundle): FeedbackCreationFragment {
            val fragment = FeedbackCreationFragment()
            fragment.arguments = bndl
            return fragment
        }
    }
}
