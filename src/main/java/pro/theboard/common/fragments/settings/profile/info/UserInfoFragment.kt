/*
 * Shows the signed-in user's profile (name, gender, birthday, zipcode and, when present, email)
 * and lets the user edit it and submit it through UserInfoPresenter. initializeViews fills the
 * fields from Account, wires the gender and birthday dialogs, subscribes to connectivity
 * broadcasts and attaches a keyboard helper, and onDestroyView undoes this setup. Gender and
 * birthday are not read back from their text fields; they live in genderState and birthday, which
 * only the dialogs change. On save, validateReportInformation turns the fields and that state into
 * a Bundle for the presenter. The presenter then calls back through showLoading, hideLoading and
 * onProfileSubmited.
 */
package pro.theboard.common.fragments.settings.profile.info

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.cantrowitz.rxbroadcast.RxBroadcast
import com.lapioworks.cards.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.TimeZone

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.presenters.UserInfoPresenter
import pro.theboard.network.presenters.views.UserInfoView
import pro.theboard.storage.Account
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.NetworkUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.inflateGenderTitleView
import pro.theboard.utils.extensions.setDisplayHomeAsUp

/**
 * Acts as the UserInfoView of its own presenter, so the presenter drives the loading state and the
 * success toast through the overrides below.
 */
class UserInfoFragment : BaseFragment(), UserInfoView {

    companion object {
        /**
         * The given bundle becomes the fragment's arguments as it is, without being copied or
         * checked.
         */
        fun newInstance(bndl: Bundle): UserInfoFragment {
            val fragment = UserInfoFragment()
            fragment.arguments = bndl
            return fragment
        }
    }

    /**
     * Built when the fragment is constructed and bound to this instance, so it exists before any
     * view does.
     */
    private val presenter = UserInfoPresenter(this)

    /**
     * Both dialog references are kept so that onStop can dismiss whichever dialog is still open.
     */
    private var calendarDialog: DatePickerDialog? = null
    private var genderDialog: AlertDialog? = null
    /**
     * Created in initializeViews and disposed in onDestroyView, so connectivity broadcasts reach
     * this fragment only while its view exists.
     */
    private var mNetworkSubscription: Disposable? = null
    /**
     * Set in initializeViews; onDestroyView asserts it is non-null, so onDestroyView relies on
     * initializeViews having run first.
     */
    private var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper? = null

    /**
     * Display format, e.g. "Mar 05, 1990", while the network format gives "1990-03-05"; both get
     * the UTC zone in init.
     */
    private val dateUIFormatter = SimpleDateFormat("MMM dd, yyyy", LocaleUtil.getLocaleCurrent())
    private val networkFormatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtil.getLocaleCurrent())

    /**
     * A UTC calendar that restoreUserData seeds; the date picker opens on it and its listener
     * writes the chosen date into it.
     */
    private var calendar: Calendar? = null
    /**
     * Birthday in epoch millis; null means none is known, and then the field stays blank and no
     * birthday is sent.
     */
    private var birthday: Long? = null
    /**
     * Null means no gender is chosen; the field then shows the not-selected hint.
     */
    private var genderState: Gender? = null
    /**
     * Holds the latest connectivity result and starts as true before any broadcast arrives.
     */
    private var isNetworkActive = true

    /**
     * Parsing and formatting in the same zone keeps a day stable: "1990-03-05" parses to midnight
     * UTC, and formatting it in a device zone of UTC-5 would show Mar 04.
     */
    init {
        dateUIFormatter.timeZone = TimeZone.getTimeZone("UTC")
        networkFormatter.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_info
    }

    /**
     * Refreshes the profile badge, turns off the up arrow, restores the title, disposes the
     * connectivity subscription, then forces the keyboard closed before dropping the helper.
     */
    override fun onDestroyView() {
        setupProfileBadge()
        activity?.setDisplayHomeAsUp(false)
        restorePreviousTitle()
        disposeNetwork()
        softKeyboardStateHelper!!.forceSoftKeyboardClosed(this.view, this.context)
        softKeyboardStateHelper = null
        restorePreviousTitle()
        super.onDestroyView()
    }

    /**
     * The dot is looked up in the activity, not the fragment view; it shows while the profile is
     * incomplete or notifications are not permitted.
     */
    private fun setupProfileBadge() {
        if (Account.getUserProfile().hasUncompletedProfile() || !Account.getAccountSettings().isNotificationPermitted) {
            activity?.findViewById<View>(R.id.profileDot)?.visibility = View.VISIBLE
        } else {
            activity?.findViewById<View>(R.id.profileDot)?.visibility = View.GONE
        }
    }

    /**
     * The connectivity subscription and field restore run before the click listeners are wired, so
     * the fields already hold saved values when the user can first interact.
     */
    override fun initializeViews() {
        setTitle(Sydalio.getString(R.string.profile_my_info_tag, ""))
        activity?.setDisplayHomeAsUp(true)

        subscribeToNetwork()
        restoreUserData()

        view!!.findViewById<EditText>(R.id.genderView).apply {
            setOnClickListener { showGenderDialog() }
        }

        setupBirthdatePicker()

        // Anonymous users do not see the name fields, but validateReportInformation still reads
        // those hidden EditTexts.
        if (Account.getUserProfile().userStatusInSystem === Account.UserLogStatus.ANONIMUS) {
            view?.findViewById<TextInputLayout>(R.id.firstNameInputLayout)?.visibility = View.GONE
            view?.findViewById<TextInputLayout>(R.id.lastNameInputLayout)?.visibility = View.GONE
        }

        // Adds a down arrow at the end of the gender and birthday fields so they look like
        // pickers; skipped when no context is attached.
        if (context != null) {
            val drawable = ContextCompat.getDrawable(context!!, R.drawable.ic_keyboard_arrow_down)
            view!!.findViewById<EditText>(R.id.genderView).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
            view!!.findViewById<EditText>(R.id.birthdayView).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        }

        view?.findViewById<MaterialButton>(R.id.saveButton)?.apply {
            setOnClickListener {
                // Builds the payload from the current fields and state and hands it to the
                // presenter, which drives the loading and success callbacks.
                val userInfo = validateReportInformation()

                if (userInfo != Bundle.EMPTY) {
                    presenter.updateProfile(userInfo)
                }
            }
        }

        // Bound to the activity's content root so it can track the soft keyboard over the whole
        // window; keyboardListener receives its state changes.
        softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(
            context, activity!!.findViewById<View>(
                android.R.id.content
            )
        )
        softKeyboardStateHelper!!.addSoftKeyboardStateListener(keyboardListener)
    }

    /**
     * Called by the presenter after a successful update; it shows a long toast with a done icon.
     */
    override fun onProfileSubmited() {
        ToastBuilder().setCustomView(activity, R.layout.item_toast)
            .setMessage(Sydalio.getString(R.string.done, ""))
            .setDuration(Toast.LENGTH_LONG)
            .setImage(R.drawable.ic_done)
            .build()
            .show()
    }

    /**
     * Disables all five input layouts and the save button while a request runs, so nothing can be
     * edited or resubmitted; hideLoading enables the same six views again.
     */
    override fun showLoading() {
        view?.findViewById<TextInputLayout>(R.id.firstNameInputLayout)?.isEnabled = false
        view?.findViewById<TextInputLayout>(R.id.lastNameInputLayout)?.isEnabled = false
        view?.findViewById<TextInputLayout>(R.id.genderInputLayout)?.isEnabled = false
        view?.findViewById<TextInputLayout>(R.id.birthdayInputLayout)?.isEnabled = false
        view?.findViewById<TextInputLayout>(R.id.zipcodeInputLayout)?.isEnabled = false

        view?.findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = false
    }

    override fun hideLoading() {
        view?.findViewById<TextInputLayout>(R.id.firstNameInputLayout)?.isEnabled = true
        view?.findViewById<TextInputLayout>(R.id.lastNameInputLayout)?.isEnabled = true
        view?.findViewById<TextInputLayout>(R.id.genderInputLayout)?.isEnabled = true
        view?.findViewById<TextInputLayout>(R.id.birthdayInputLayout)?.isEnabled = true
        view?.findViewById<TextInputLayout>(R.id.zipcodeInputLayout)?.isEnabled = true

        view?.findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = true
    }

    /**
     * Gives the presenter the hosting activity; the assertion throws if the fragment is detached.
     */
    override fun context(): Activity {
        return activity!!
    }

    override fun showError(message: String?) {
    }

    /**
     * Birthday precedence: a non-blank birthdayString is parsed as yyyy-MM-dd, otherwise a
     * non-zero birthday in millis is used. Otherwise the calendar is set to now but birthday stays
     * null. Example: "1990-03-05" gives calendar and birthday 636595200000.
     */
    private fun restoreUserData() {
        val profile = Account.getCurrentAcount()
        genderState = profile.gender
        if (genderState == null) {
            view?.findViewById<EditText>(R.id.genderView)?.let {
                Sydalio.setText(
                    it,
                    Sydalio.getString(R.string.profile_info_hint_not_selected, "")
                )
            }
        } else {
            view?.findViewById<EditText>(R.id.genderView)?.let {
                Sydalio.setText(
                    it,
                    genderState!!.getTranslatedName()
                )
            }
        }
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        if (profile.birthdayString == null || profile.birthdayString!!.isBlank()) {
            if (profile.birthday != null && profile.birthday != 0L) {
                calendar!!.time = Date(profile.birthday!!)
                birthday = calendar!!.timeInMillis
            } else {
                calendar!!.time = Date(System.currentTimeMillis())
            }
        } else {
            calendar!!.time = networkFormatter.parse(profile.birthdayString)
            birthday = calendar!!.timeInMillis
        }

        if (birthday != null) {
            view?.findViewById<EditText>(R.id.birthdayView)?.let {
                Sydalio.setText(it, dateUIFormatter.format(Date(birthday!!)))
            }
        }

        // Email is only displayed; validateReportInformation never puts it in the payload.
        if (profile.email == null || profile.email!!.isEmpty()) {
            view?.findViewById<TextInputLayout>(R.id.emailInputLayout)?.visibility = View.GONE
        } else {
            view?.findViewById<TextInputLayout>(R.id.emailInputLayout)?.visibility = View.VISIBLE
            view?.findViewById<EditText>(R.id.email)?.let { Sydalio.setText(it, profile.email) }
        }

        view?.findViewById<EditText>(R.id.firstName)
            ?.let { Sydalio.setText(it, profile.firstName) }
        view?.findViewById<EditText>(R.id.lastName)
            ?.let { Sydalio.setText(it, profile.lastName) }
        view?.findViewById<EditText>(R.id.zipcode)
            ?.let { Sydalio.setText(it, profile.zipcode) }
    }

    /**
     * Always returns a new Bundle and rejects nothing. Names and zipcode are trimmed (" Ann "
     * becomes "Ann"), and empty strings are still sent. Birthday is added only when known, and
     * gender is added as its enum ordinal.
     */
    private fun validateReportInformation(): Bundle {
        val userInfo = Bundle()
        val firstName = view!!.findViewById<EditText>(R.id.firstName).text.toString()
        userInfo.putString("pro.theboard.hyvinka_first_name", firstName.trim())

        val lastName = view!!.findViewById<EditText>(R.id.lastName).text.toString()
        userInfo.putString("pro.theboard.hyvinka_last_name", lastName.trim())

        val zipcode = view!!.findViewById<EditText>(R.id.zipcode).text.toString()
        userInfo.putString("pro.theboard.hyvinka_zipcode", zipcode.trim())

        if (birthday != null) {
            // DateFormat.format accepts a Number as epoch millis, so the Long is formatted
            // directly in UTC, e.g. 636595200000 becomes "1990-03-05".
            userInfo.putString("pro.theboard.hyvinka_birthday", networkFormatter.format(birthday))
        }
        if (genderState != null && genderState!!.ordinal != -1) {
            userInfo.putInt("pro.theboard.hyvinka_gender", genderState!!.ordinal)
        }

        return userInfo
    }

    private fun setupBirthdatePicker() {
        view?.findViewById<EditText>(R.id.birthdayView)?.setOnClickListener {
            showDatePickerDialog()
        }
    }

    /**
     * A new dialog is built on each click so it opens on the calendar's current date; maxDate set
     * to now keeps future birthdays out.
     */
    private fun showDatePickerDialog() {
        calendarDialog = configureDatePickerDialog()
        val datePicker = calendarDialog!!.datePicker
        datePicker.maxDate = System.currentTimeMillis()
        calendarDialog!!.show()
    }

    /**
     * Falls back to a UTC calendar for now if none is seeded yet. The month is zero-based in both
     * Calendar and DatePickerDialog, so March passes as 2.
     */
    private fun configureDatePickerDialog(): DatePickerDialog {
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        }

        val y = calendar!!.get(Calendar.YEAR)
        val m = calendar!!.get(Calendar.MONTH)
        val d = calendar!!.get(Calendar.DAY_OF_MONTH)

        return DatePickerDialog(activity!!, R.style.AppTheme_DatePicker, DatePickerListener(), y, m, d)
    }

    /**
     * Ignores results once the fragment is detached. set(year, month, day) leaves the calendar's
     * time of day as it was, but both formatters print only the date.
     */
    private inner class DatePickerListener : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            if (!isAdded) return
            calendar!!.set(year, monthOfYear, dayOfMonth)
            birthday = calendar!!.time.time
            this@UserInfoFragment.view?.findViewById<EditText>(R.id.birthdayView)
                ?.let { Sydalio.setText(it, dateUIFormatter.format(birthday)) }
        }
    }

    /**
     * Opens only while the fragment is resumed and attached. The list click listener is replaced
     * after create() so a tap changes the selection without closing the dialog, and Apply then
     * reads that selection.
     */
    private fun showGenderDialog() {
        if (isResumed && this.activity != null) {
            val mbuilder = AlertDialog.Builder(activity!!)

            mbuilder.setPositiveButton(
                Sydalio.getString(R.string.apply, ""),
                genderAlertPositiveButtonListener
            )

            mbuilder.setAdapter(
                FilterCategoryAdapter.newInstance(activity, R.layout.filter_radiobox_item, prepareGenderOptions()),
                null
            )

            val li = LayoutInflater.from(activity)
            val title = Sydalio.getString(R.string.gender_title, "")

            mbuilder.setCustomTitle(li.inflateGenderTitleView(title))
            genderDialog = mbuilder.create()
            genderDialog!!.listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, position, _ ->
                    changeGenderState(
                        parent,
                        position
                    )
                }
            // Clearing the reference on cancel leaves onStop nothing to dismiss for a dialog that
            // is already gone.
            genderDialog!!.setOnCancelListener { dialog ->
                dialog.dismiss()
                genderDialog = null
            }
            genderDialog!!.show()
        }
    }

    /**
     * Dismisses any dialog still referenced so none stays on screen after the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        if (genderDialog != null) {
            genderDialog!!.dismiss()
        }
        if (calendarDialog != null) {
            calendarDialog!!.dismiss()
        }
    }

    /**
     * Keeps the choice single: it clears every item, then selects the tapped one. Example: tapping
     * position 2 leaves only item 2 selected, count 1, so Apply is enabled.
     */
    private fun changeGenderState(parent: AdapterView<*>, position: Int) {
        if (parent.adapter != null) {
            val adapter = parent.adapter as ISelectionStateFilter
            adapter.checkOutAll()
            adapter.setItemState(position, true)
            val button = genderDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = adapter.getSelectedCount() != 0
        }
    }

    /**
     * The getter builds a new listener on each access. On Apply it takes the first selected
     * category and maps its name to a Gender. A name that maps to no Gender sets genderState to
     * null and shows the hint; with nothing selected, genderState is unchanged.
     */
    private val genderAlertPositiveButtonListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { dialog, _ ->
            val listView = (dialog as AlertDialog).listView
            val adapter =
                listView.adapter as FilterCategoryAdapter
            val categories = adapter.getCollection()
            for (cat in categories) {
                if (cat.isSelected) {
                    genderState = Gender.getGenderByName(cat.name)
                    if (genderState != null) {
                        Sydalio.setText(
                            view?.findViewById<EditText>(R.id.genderView), genderState!!.getTranslatedName()
                        )
                    } else {
                        Sydalio.setText(
                            view?.findViewById<EditText>(R.id.genderView),
                            Sydalio.getString(R.string.profile_info_hint_not_selected, "")
                        )
                    }
                    break
                }
            }
        }

    /**
     * Each string in gender_options becomes a category, selected when its Gender has the same name
     * as genderState. With no gender set, the first option is preselected, which requires the
     * array to be non-empty.
     */
    private fun prepareGenderOptions(): LinkedList<FilterCategory> {
        val options = Sydalio.getStringArray(
            resources,
            R.array.gender_options
        )

        val genderOptions = LinkedList<FilterCategory>()

        for (option in options) {
            val category = FilterCategory(name = option)

            if (genderState != null) {
                val gender = Gender.getGenderByName(option)

                category.isSelected = gender != null && gender.name == genderState!!.name
            } else {
                category.isSelected = false
            }

            genderOptions.add(category)
        }

        if (genderState == null) {
            genderOptions[0].isSelected = true
        }
        return genderOptions
    }

    /**
     * Does nothing when no subscription exists or it is already disposed.
     */
    private fun disposeNetwork() {
        if (mNetworkSubscription != null && !mNetworkSubscription!!.isDisposed) {
            mNetworkSubscription!!.dispose()
        }
    }

    /**
     * The Disposable is kept so onDestroyView can stop the updates.
     */
    private fun subscribeToNetwork() {
        mNetworkSubscription = listenToNetwork(activity).subscribe { isConnected -> handleNetwork(isConnected) }
    }

    /**
     * Records the state and shows the offline toast only when the fragment is visible; going back
     * online shows nothing.
     */
    private fun handleNetwork(isNetwork: Boolean) {
        isNetworkActive = isNetwork
        if (!isNetworkActive && isVisible) {
            showNetworkError()
        }
        validateReportInformation()
    }

    /**
     * The toast is skipped unless the fragment is resumed and attached, so it never needs a
     * detached activity.
     */
    private fun showNetworkError() {
        if (isResumed && this.activity != null) {
            ToastBuilder().setCustomView(activity, R.layout.item_toast)
                .setMessage(Sydalio.getString(R.string.toast_no_internet_connection, ""))
                .setDuration(Toast.LENGTH_SHORT)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
        }
    }

    /**
     * Emits once per CONNECTIVITY_ACTION broadcast, mapping each one to NetworkUtil's current
     * availability check. The context must be non-null when subscribing.
     */
    private fun listenToNetwork(context: Context?): Observable<Boolean> {
        return RxBroadcast.fromBroadcast(
            context!!,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
            .map { NetworkUtil.isNetworkAvailable(context) }
    }

}
