/*
 * Runs a multi-page profile setup wizard. A ViewPager filled by ProfileSetupAdapter shows
 * whichever pages the adapter's has* flags enable, and the Next, Skip and select/unselect buttons
 * steer it. Finishing copies gender, birthday, zipcode, and optionally name and interests from the
 * account into a Bundle. That Bundle goes to the view model's saveUserProfile, whose LiveData
 * result either opens MainActivity or shows an error toast. Child pages report back through
 * receiveResult, which stores the server interest list used when saving, and analytics events fire
 * on forward steps and on skip.
 */
package pro.theboard.common.setupflow

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_profile_setup.*
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.subKodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.MainActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.di.ProfileHubModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.storage.Account
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.toIncrement

class ProfileSetupFragment : BaseFragment(), KodeinAware {

    /**
     * Fetched once when the fragment is constructed; every read and write of profile fields in
     * this fragment goes through this reference.
     */
    private val account = Account.getUserProfile()

    /**
     * Child scope with Copy.NonCached that adds ProfileHubModule; the factory is bound as a
     * provider, so each lookup builds a new factory from one instance() dependency.
     */
    override val kodein: Kodein by subKodein(kodein(), copy = Copy.NonCached) {
        import(ProfileHubModule.invoke())
        bind<ProfileViewModelFatory>() with provider { ProfileViewModelFatory(instance()) }
    }

    override fun getLayoutId() = R.layout.fragment_profile_setup

    /**
     * X coordinate captured on ACTION_DOWN and reset to 0 on ACTION_UP.
     */
    private var touchPosition: Float = 0f
    /**
     * Swipe threshold in pixels; nothing here changes it, so it stays 0.
     */
    private var actionMoveDeltaAcceptable: Int = 0

    /**
     * Assigned in setupViewPager; any method that reads it before initializeViews has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pageAdapter: ProfileSetupAdapter
    /**
     * Stays null until receiveResult gets a bundle with an "interests_tag" list.
     */
    private var currentServerInterests: List<Interest>? = null

    /**
     * Resolved on first access; ViewModelProviders scopes the instance to this fragment, so it is
     * reused across configuration changes.
     */
    internal val viewModel by lazy {
        val viewModelFactory: ProfileViewModelFatory by instance()
        ViewModelProviders.of(this, viewModelFactory)[ProfileViewModel::class.java]
    }

    /**
     * With zero or one pages Next reads Done from the start, and the "1/N" status is set only when
     * the adapter has at least one page.
     */
    override fun initializeViews() {
        userActionBtn?.text = if (account.interests.isEmpty()) Sydalio.getString(R.string.select_all, "")
        else Sydalio.getString(R.string.unselect_all, "")

        userActionBtn?.setOnClickListener { doActionOnClick() }
        skipBtn?.setOnClickListener { skipAllSteps() }
        nextBtn?.setOnClickListener { scrollNextSteps() }
        setupViewPager()

        // Must run after setupViewPager, because pageAdapter is created there.
        if (pageAdapter.count <= 1) {
            nextBtn?.text = Sydalio.getString(R.string.done, "")
        }

        if (pageAdapter.count > 0) {
            navigationStatusBar?.text = "1/${pageAdapter.count}"
        }
    }

    /**
     * Acts only on the last page, and only when an interests page exists; e.g. count 4 and
     * currentItem 3 give 4 == 4. It flips the label and sends interests_tag=true to that page.
     */
    private fun doActionOnClick() {
        if ((pageAdapter.count) == (viewPager.currentItem + 1)) {
            if (pageAdapter.hasInterests) {
                userActionBtn?.text = if (account.interests.isEmpty()) Sydalio.getString(R.string.unselect_all, "")
                else Sydalio.getString(R.string.select_all, "")
                val bndl = Bundle()
                bndl.putBoolean("interests_tag", true)
                pageAdapter.notifyViewDataChanged(viewPager.currentItem, bndl)
            }
        }
    }


    /**
     * Logs the apply event for the current page before moving on. With count 3, items 0 and 1
     * advance, and item 2 hides the keyboard and saves.
     */
    private fun scrollNextSteps() {
        analyticApplyEventsAction(viewPager.currentItem)
        if ((viewPager.currentItem + 1) < pageAdapter.count) {
            viewPager?.setCurrentItem(viewPager.currentItem + 1, true)
        } else {
            activity?.hideKeyBoard()
            finishSetupFlow()
        }
    }

    /**
     * Shows progress until the observer below reports back. Gender, birthday and zipcode are
     * always sent; name keys only when a name page exists.
     */
    private fun finishSetupFlow() {
        progressBar?.visibility = View.VISIBLE
        val bndl = Bundle()
        bndl.putString("pro.theboard.hyvinka_gender", account.gender.name)
        bndl.putString("pro.theboard.hyvinka_birthday", account.getBirthdayString())
        if (pageAdapter.hasInterests) {

            if (pageAdapter.hasInterests) {
                // Every stored server interest is marked before saving and sending; a null list is
                // sent as an empty ArrayList.
                currentServerInterests?.forEach { item -> item.marked = true }
                account.saveInterests(currentServerInterests)
                bndl.putParcelableArrayList("pro.theboard.hyvinka_interests", ArrayList<Interest>(currentServerInterests ?: emptyList()))
            } else {
                bndl.putParcelableArrayList("pro.theboard.hyvinka_interests", ArrayList(account.getInterests()))
            }
        }

        if (pageAdapter.hasNamePage) {
            bndl.putString("pro.theboard.hyvinka_first_name", account.firstName)
            bndl.putString("pro.theboard.hyvinka_last_name", account.lastName)
        }
        bndl.putString("pro.theboard.hyvinka_zipcode", account.zipcode)

        // Awaits the deferred LiveData, then attaches an observer bound to this fragment's
        // lifecycle only if none is active, so finishing again does not stack observers.
        launch {
            val liveData = viewModel.saveUserProfile(bndl).await()
            if (!liveData.hasActiveObservers()) {
                liveData.observe(
                        this@ProfileSetupFragment,
                        Observer { valueWrapper ->
                            progressBar?.visibility = View.GONE

                            // A null wrapper only hides the progress bar; there is no navigation
                            // and no toast.
                            if (valueWrapper?.isSuccessful == true) {
                                doOnSuccessProfileUpdate(valueWrapper.value)
                            } else if (valueWrapper != null) {
                                doOnErrorProfileUpdate(valueWrapper)
                            }
                        }
                )
            }
        }
    }

    /**
     * Any code other than 200 shows the generic network message; a 200 response shows the server's
     * localizrMessage.
     */
    internal fun doOnErrorProfileUpdate(value: LiveDataValueWrapper<Profile>) {
        val errorMsg = if (value.code != 200) Sydalio.getString(R.string.dialog_network_troubles, "") else value.localizrMessage
        ToastBuilder()
                .setCustomView(activity, R.layout.item_toast)
                .setMessage(errorMsg)
                .setDuration(Toast.LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
    }

    /**
     * The returned profile is ignored; success always navigates on.
     */
    internal fun doOnSuccessProfileUpdate(value: Profile?) {
        startCardActivity()
    }

    /**
     * Logs the skip event first. If nothing was entered it leaves at once; otherwise a
     * non-cancelable dialog forces Save (finishSetupFlow), Cancel (stay on the page) or Don't save
     * (clear, then leave).
     */
    private fun skipAllSteps() {
        analyticSkipEventsAction()

        val currentItem = viewPager.currentItem
        // Ask for confirmation only when the user has already entered something
        val isDataInserted = (pageAdapter.hasNamePage && ((account.firstName.isNullOrEmpty()).not() || (account.lastName.isNullOrEmpty()).not()))
                || (pageAdapter.hasBirthdayPage && (account.getBirthdayString().isNullOrEmpty()).not())
                || (pageAdapter.hasZipPage && (account.zipcode.isNullOrEmpty()).not())
                || (pageAdapter.hasGenderPage && account.gender != Gender.Not_selected)
                || (pageAdapter.hasInterests && (account.getInterests().isNullOrEmpty()).not())

        if (!isDataInserted) {
            startCardActivity()
            return
        }

        // activity!! throws if the fragment is detached when Skip is pressed.
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(Sydalio.getString(R.string.new_login_skip_save_profile_dialog_text, ""))
                .setTitle(Sydalio.getString(R.string.new_login_skip_save_profile_dialog_title, ""))
                .setPositiveButton(Sydalio.getString(R.string.button_save, "")) { _, _ ->
                    AnaliticsEventHelper().setupConfirmationSave(value = true)
                    finishSetupFlow()
                }
                .setNeutralButton(Sydalio.getString(R.string.cancel, "")) { _, _ ->
                    AnaliticsEventHelper().setupConfirmationCancel()
                }
                .setNegativeButton(Sydalio.getString(R.string.new_login_skip_save_profile_dialog_do_not_save_button, "")) { _, _ ->
                    AnaliticsEventHelper().setupConfirmationNotSave(value = true)
                    clearAllInsertedUserData()
                    startCardActivity()
                }
                .setCancelable(false)
        builder.create().show()
    }

    /**
     * Index 0 is the gender step. Other indices go through the anonymous shift: an anonymous user
     * on item 1 maps to 2 (birthday), others map to 1 (name). Mapped values above 3 log nothing.
     * Each value is true only when the page exists and its field is filled.
     */
    private fun analyticSkipEventsAction() {
        val currentItem = viewPager.currentItem
        when (currentItem) {
            0 -> {
                AnaliticsEventHelper().setupGenderSkip(value = account.gender != Gender.Not_selected && pageAdapter.hasGenderPage)
            }

            else -> {
                // The page index is shifted by one for anonymous users
                when (currentItem + (account.userStatusInSystem == Account.UserLogStatus.ANONIMUS).toIncrement()) {

                    1 -> {
                        AnaliticsEventHelper().setupNameSkip(value = ((account.firstName.isNullOrEmpty()).not() || (account.lastName.isNullOrEmpty()).not()) && pageAdapter.hasNamePage)
                    }

                    2 -> {
                        AnaliticsEventHelper().setupBirthdaySkip(value = (account.getBirthdayString().isNullOrEmpty()).not() && pageAdapter.hasBirthdayPage)
                    }

                    3 -> {
                        AnaliticsEventHelper().setupZipSkip(value = (account.zipcode.isNullOrEmpty()).not() && pageAdapter.hasZipPage)
                    }
                    else -> {

                    }
                }
            }
        }

    }


    /**
     * Uses the same index mapping as analyticSkipEventsAction, but sends apply events; pos
     * defaults to the gender step.
     */
    private fun analyticApplyEventsAction(pos: Int = 0) {
        when (pos) {
            0 -> {
                AnaliticsEventHelper().setupGenderApply(value = account.gender != Gender.Not_selected && pageAdapter.hasGenderPage)
            }
            else -> {
                // The page index is shifted by one for anonymous users
                when (pos + (account.userStatusInSystem == Account.UserLogStatus.ANONIMUS).toIncrement()) {

                    1 -> {
                        AnaliticsEventHelper().setupNameApply(value = ((account.firstName.isNullOrEmpty()).not() || (account.lastName.isNullOrEmpty()).not()) && pageAdapter.hasNamePage)
                    }

                    2 -> {
                        AnaliticsEventHelper().setupBirthdayApply(value = (account.getBirthdayString().isNullOrEmpty()).not() && pageAdapter.hasBirthdayPage)
                    }

                    3 -> {
                        AnaliticsEventHelper().setupZipApply(value = (account.zipcode.isNullOrEmpty()).not() && pageAdapter.hasZipPage)
                    }
                }
            }
        }
    }

    /**
     * Resets only fields whose pages exist. Interests are not emptied: every current server
     * interest is marked and saved, the same way finishSetupFlow does.
     */
    private fun clearAllInsertedUserData() {

        if (pageAdapter.hasGenderPage) {
            account.setGender(Gender.Not_selected)
        }

        if (pageAdapter.hasZipPage) {
            account.zipcode = ""
        }

        if (pageAdapter.hasBirthdayPage) {
            account.setBirthdayString("")
        }

        if (pageAdapter.hasNamePage) {
            account.firstName = ""
            account.lastName = ""
        }

        if (pageAdapter.hasInterests) {
            currentServerInterests?.forEach { item -> item.marked = true }
            account.saveInterests(currentServerInterests)
        }

    }

    /**
     * Disabling isSaveFromParentEnabled keeps the ViewPager from taking part in the parent's
     * saved-state restore. The title starts with page 0's name.
     */
    private fun setupViewPager() {
        pageAdapter = ProfileSetupAdapter(activity!!.supportFragmentManager, Account.getUserProfile())
        viewPager?.adapter = pageAdapter
        viewPager?.isSaveFromParentEnabled = false
        viewPager?.setOnTouchListener(getTouchListener())
        viewPager?.addOnPageChangeListener(getPageChangeListener())
        navigationTitleBar?.text = pageAdapter.getPageName(0)
    }

    private fun getPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            private var prevPosition: Int = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // With d = |0.5 - offset|, the title is hidden while d < 0.33 and otherwise gets
                // alpha |sin(3πd)|. At rest (offset 0) d = 0.5 gives |sin(1.5π)| = 1; at d = 0.33
                // alpha is about 0.03, so it fades out mid-swipe.
                if (Math.abs(1 - positionOffset - 0.5f) >= 0.33) {
                    val titleAlpha = Math.abs(Math.sin(Math.abs(1 - positionOffset - 0.5f) * 0.75 * Math.PI * 4))
                    navigationTitleBar?.alpha = titleAlpha.toFloat()
                } else {
                    navigationTitleBar?.alpha = 0f
                }
            }

            /**
             * Apply analytics fire for the page being left only on forward moves; prevPosition
             * starts at 0, matching the first page.
             */
            override fun onPageSelected(position: Int) {
                if (prevPosition < position) {
                    analyticApplyEventsAction(prevPosition)
                }
                prevPosition = position

                navigationTitleBar?.text = pageAdapter.getPageName(position)
                navigationStatusBar?.text = "${position + 1}/${pageAdapter.count}"
                pageAdapter.notifyViewDataChanged(position)
                // The last page shows Done and possibly the select button; any other page hides
                // that button and shows the step counter.
                if (position == (pageAdapter.count - 1)) {
                    nextBtn?.text = Sydalio.getString(R.string.done, "")
                    navigateUserActionButton()
                } else {
                    nextBtn?.text = Sydalio.getString(R.string.button_next, "")
                    userActionBtn?.visibility = View.GONE
                    navigationStatusBar?.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }

    /**
     * Does nothing without an interests page. Otherwise it shows "unselect all" when the account
     * already has interests, else "select all", and swaps the step counter for the button.
     */
    private fun navigateUserActionButton() {
        if (pageAdapter.hasInterests) {
            userActionBtn?.text = if (account.interests.size > 0) Sydalio.getString(R.string.unselect_all, "") else Sydalio.getString(R.string.select_all, "")
            userActionBtn?.visibility = View.VISIBLE
            navigationStatusBar?.visibility = View.GONE
        }
    }

    private fun getTouchListener(): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchPosition = event.x
                }
                MotionEvent.ACTION_MOVE -> {
                }
                MotionEvent.ACTION_UP -> {
                    // Positive deltaX means the finger moved left. With actionMoveDeltaAcceptable
                    // at 0, any horizontal movement counts as a swipe.
                    val deltaX = touchPosition - event.x
                    // The strict comparison with a threshold of 0 rejects only taps with no
                    // horizontal movement.
                    if ((actionMoveDeltaAcceptable) < Math.abs(deltaX)) {
                        if (touchPosition > event.x) {
                            swipeLeft()
                        } else {
                            swipeRight()
                        }
                    }
                    touchPosition = 0f
                }
                MotionEvent.ACTION_CANCEL -> {
                }
            }
            // Returning false leaves the event unconsumed, so the ViewPager still handles dragging
            // and paging.
            return@OnTouchListener false
        }
    }

    /**
     * Clears the onboarding permissions flag and starts MainActivity with this fragment's
     * arguments. It then finishes the host activity, so Back does not return to setup.
     */
    private fun startCardActivity() {
        activity?.hideKeyBoard()
        Account.getAccountSettings().savePermissionsOnBoarding(false)
        activity?.let {
            MainActivity.startActivity(activity!!, arguments)
            it.finish()
        }
    }

    /**
     * Handles three independent keys. A zip result is forwarded to the current page, an interests
     * list replaces currentServerInterests, and a missing or false select flag sets the label to
     * "unselect all".
     */
    override fun receiveResult(bndl: Bundle?) {
        if (bndl != null) {
            if (bndl.containsKey("user_location_zip")) {
                pageAdapter.notifyViewDataChanged(viewPager.currentItem, bndl)
            }
            if (bndl.containsKey("interests_tag")) {
                currentServerInterests = bndl.getParcelableArrayList("interests_tag")
            }
            if (bndl.getBoolean("select_interests_tag", false)) {
                userActionBtn?.text = Sydalio.getString(R.string.select_all, "")
            } else userActionBtn?.text = Sydalio.getString(R.string.unselect_all, "")
        }

    }

    private fun swipeLeft() {}
    private fun swipeRight() {}

    companion object {
        /**
         * Arguments default to Bundle.EMPTY and are later forwarded unchanged to MainActivity by
         * startCardActivity.
         */
        fun newInstance(bndl: Bundle? = Bundle.EMPTY): ProfileSetupFragment {
            return ProfileSetupFragment().apply {
                arguments = bndl
            }
        }
    }

}
