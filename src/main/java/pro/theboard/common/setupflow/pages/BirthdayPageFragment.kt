/*
 * Lets the user pick a birth date in a date picker dialog, which opens when the field is tapped,
 * and stores that date in the user profile. The calendar is created in UTC on the first open and
 * then kept, so reopening the dialog starts at the last picked date. Both formatters use UTC as
 * well, so the stored day matches the picked one. The date is written to the profile as yyyy-MM-dd
 * and shown in the field in a form such as "Mar 05, 1990".
 */
package pro.theboard.common.setupflow.pages

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ProfileSetupAdapter
import pro.theboard.storage.Account
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.hideKeyBoard

class BirthdayPageFragment : BaseFragment(), ProfileSetupAdapter.SetupProfileObserver {

    private val layoutId: Int = R.layout.fragment_birthday_page

    private var calendar: Calendar? = null

    private var calendarDialog: DatePickerDialog? = null

    // Formatters use UTC like the calendar, so the picked day is kept as is
    private val dateUIFormatter = SimpleDateFormat("MMM dd, yyyy", LocaleUtil.getLocaleCurrent()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val networkFormatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtil.getLocaleCurrent()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Epoch milliseconds of the picked date; stays 0 until a date is chosen, and is read only
     * inside the listener after it has been set.
     */
    private var birthday: Long = 0

    override fun getLayoutId(): Int = layoutId

    override fun initializeViews() {
        requireView().findViewById<TextView>(R.id.pageTag)?.let {
            Sydalio.setText(it,  Sydalio.getString(R.string.setupflow_info_bday_hint, "")+":")
        }
        requireView().findViewById<TextInputEditText>(R.id.birthdayField)?.setOnClickListener {
            showDatePickerDialog()
        }
    }

    override fun onPageUpdate(bndl: Bundle) {
        this.activity?.let { it.hideKeyBoard() }
    }

    private fun showDatePickerDialog() {
        calendarDialog = configureDatePickerDialog()
        val datePicker = calendarDialog?.datePicker
        // Caps the picker at the current moment, so future dates cannot be selected.
        datePicker?.maxDate = System.currentTimeMillis()
        calendarDialog?.show()
    }

    private fun configureDatePickerDialog(): DatePickerDialog {
        // Created only once; on the first open the dialog starts at today's date in UTC, and later
        // opens start at the previous pick.
        if (calendar == null)
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val year = calendar!!.get(Calendar.YEAR)
        val month = calendar!!.get(Calendar.MONTH)
        val day = calendar!!.get(Calendar.DAY_OF_MONTH)

        val listener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->

            if (isAdded) {
                // Only year, month and day change, and the month is zero-based. For example, 1990,
                // 2, 5 formats to "1990-03-05". The time of day left from creation is not printed
                // by either formatter.
                calendar?.set(selectedYear, selectedMonth, selectedDay)
                calendar?.time?.let {
                    birthday = it.time
                }

                Account.getUserProfile().setBirthdayString(networkFormatter.format(birthday))

                requireView().findViewById<TextInputEditText>(R.id.birthdayField)?.let {
                    Sydalio.setText(it, dateUIFormatter.format(birthday))
                }
            }
        }

        return DatePickerDialog(this.requireActivity(),
                R.style.AppTheme_DatePicker,
                listener, year, month, day)
    }
}
