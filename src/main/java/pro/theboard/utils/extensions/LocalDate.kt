package pro.theboard.utils.extensions

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

/**
 * Returns time stamp for the date start. Date preserves. Time set to 0.
 *
 * @param this date to calculate timestamp
 * @return timestamp in seconds for date start
 * @see [org.threeten.bp.LocalDate]
 */
fun LocalDate.getStartOfDate(): Long = atTime(0, 0, 0).let { it.toEpochSecond(ZoneOffset.systemDefault().rules.getOffset(it)) }

/**
 * Returns time stamp for the date end. Date preserves. Time set to 23:59:59.
 *
 * @param this date used to calculate timestamp
 * @return timestamp in seconds for date end
 * @see [org.threeten.bp.LocalDate]
 */
fun LocalDate.getEndOfDate() = atTime(23, 59, 59).let { it.toEpochSecond(ZoneOffset.systemDefault().rules.getOffset(it)) }
