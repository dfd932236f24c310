/*
 * Shows a dialog with a calendar in range mode, where two taps pick a range. The selection can be
 * preset from the arguments, and days before the first of the current month cannot be picked.
 * Pressing OK passes the earliest and latest selected days to the listener as LocalDate values.
 * Each new range replaces the pair of end days held by RangeDayDecorator and redraws the
 * decorations. The two private extensions convert dates between LocalDate and CalendarDay month
 * numbering.
 */
package pro.theboard.common.events.list

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatDialogFragment

import com.lapioworks.cards.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener

import org.threeten.bp.LocalDate

class DateRangePickerDialogFragment : AppCompatDialogFragment(), OnRangeSelectedListener {
    companion object {
        private const val FIRST_DATE_SELECTED_EXTRA = "FIRST_DATE_SELECTED_EXTRA"
        private const val LAST_DATE_SELECTED_EXTRA = "LAST_DATE_SELECTED_EXTRA"

        /**
         * The listener is held only in memory, not in the arguments; a picker recreated with its
         * activity gets it again from EventListFragment.onCreate.
         */
        fun newInstance(firstDateSelected: LocalDate, lastDateSelected: LocalDate?, onDateRangePickedListener: (LocalDate, LocalDate) -> Unit): DateRangePickerDialogFragment = DateRangePickerDialogFragment().apply {
            this.onDateRangePickedListener = onDateRangePickedListener
            arguments = Bundle().apply {
                putSerializable(FIRST_DATE_SELECTED_EXTRA, firstDateSelected)
                putSerializable(LAST_DATE_SELECTED_EXTRA, lastDateSelected)
            }
        }
    }

    private lateinit var calendarView: MaterialCalendarView
    /**
     * This must be assigned before OK is pressed, because reading an unassigned lateinit throws.
     */
    lateinit var onDateRangePickedListener: (LocalDate, LocalDate) -> Unit
    private lateinit var decorator: RangeDayDecorator

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        @SuppressLint("InflateParams")
        val content = activity!!.layoutInflater.inflate(R.layout.dialog_date_range_picker, null, false)
        decorator = RangeDayDecorator(activity!!)
        calendarView = content.findViewById(R.id.calendarView)
        // Two taps pick a range (material-calendarview 1.4.3 has no layout attribute for the mode).
        calendarView.selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
        calendarView.setOnRangeSelectedListener(this)
        // Whenever arguments exist, the first date must be stored in them, since it is cast to a
        // non-null LocalDate. A range is preselected only when a last date was also given.
        if (arguments != null) {
            val firstDate = arguments!!.getSerializable(FIRST_DATE_SELECTED_EXTRA) as LocalDate
            val lastDate = arguments!!.getSerializable(LAST_DATE_SELECTED_EXTRA) as LocalDate?
            if (lastDate != null) {
                calendarView.selectRange(firstDate.toCalendarDay(), lastDate.toCalendarDay())
            }
        }
        // Dates before the first day of the current month cannot be picked
        val firstDayOfMonth = LocalDate.now().withDayOfMonth(1)
        calendarView.state().edit().setMinimumDate(firstDayOfMonth.toCalendarDay()).commit()
        return AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(com.sydalio.android.Sydalio.getString(R.string.button_ok, "")) { _, _ ->
                    if (!calendarView.selectedDates.isEmpty()) {
                        // Takes the earliest and latest selected days as the range: the calendar
                        // (1.4.3) lists the two tapped ends ahead of the days between them.
                        val firstDate = calendarView.selectedDates.minBy { it.date }.toLocalDate()
                        val lastDate = calendarView.selectedDates.maxBy { it.date }.toLocalDate()
                        onDateRangePickedListener(firstDate, lastDate)
                    }
                }
                .create()
    }

    override fun onRangeSelected(widget: MaterialCalendarView, dates: MutableList<CalendarDay>) {
        if (!dates.isEmpty()) {
            // Keeps only the first and last entries of the reported list, replacing any earlier
            // pair, then redraws so that only those days carry the range drawable.
            decorator.addFirstAndLast(dates.first(), dates.last())
            calendarView.invalidateDecorators()
        }
    }

    class RangeDayDecorator(context: Context) : DayViewDecorator {
        /**
         * This can be null when the drawable is not found, in which case decorate changes nothing.
         */
        private val drawable: Drawable?
        private val list = mutableSetOf<CalendarDay>()

        init {
            drawable = ContextCompat.getDrawable(context, R.drawable.bg_date_range_selector)
        }

        override fun shouldDecorate(day: CalendarDay?): Boolean {
            // Matching relies on CalendarDay equality within the set.
            return list.contains(day)
        }

        override fun decorate(view: DayViewFacade?) {
            drawable?.let {
                view?.setSelectionDrawable(it)
            }
        }

        fun addFirstAndLast(first: CalendarDay, last: CalendarDay) {
            // Clearing first keeps at most two days marked; for a one-day range both adds hold the
            // same day, so the set keeps a single entry.
            list.clear()
            list.add(first)
            list.add(last)
        }
    }
}

/**
 * material-calendarview 1.4.3 counts months from 0 (as java.util.Calendar does); LocalDate counts
 * them from 1.
 */
private fun LocalDate.toCalendarDay(): CalendarDay = CalendarDay.from(year, monthValue - 1, dayOfMonth)

/**
 * Reverses toCalendarDay by adding the month back; for example, CalendarDay month 2 becomes March.
 */
private fun CalendarDay.toLocalDate(): LocalDate = LocalDate.of(year, month + 1, day)
