/*
 * Parses a date string with this format and shows it as an abbreviated span relative to now, or
 * empty for null or empty input.
 */
package pro.theboard.utils.extensions

import android.text.format.DateUtils

import java.text.SimpleDateFormat

fun SimpleDateFormat.parseToShortFormat(dateString: String?): String {
    return if (!dateString.isNullOrEmpty()) DateUtils.getRelativeTimeSpanString(parse(dateString).time, System.currentTimeMillis(),
            0, DateUtils.FORMAT_ABBREV_RELATIVE).toString() else ""
}
