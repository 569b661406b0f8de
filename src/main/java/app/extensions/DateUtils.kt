/*
 * Every day check goes through isSameDay, which compares calendar year and day of year in the
 * device's default time zone. isToday and isYesterday compare against the current clock, so their
 * answers change with the time and with the device's zone. The formatters use the default locale,
 * so month names are localized.
 */
package app.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Day checks and formats for message timestamps (epoch milliseconds, local time zone). */
object DateUtils {

    fun isToday(timestamp: Long): Boolean = isSameDay(timestamp, System.currentTimeMillis())

    fun isYesterday(timestamp: Long): Boolean {
        // Uses Calendar arithmetic, so on 1 January "yesterday" is 31 December of the year before,
        // and the year check in isSameDay still holds.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return isSameDay(timestamp, yesterday.timeInMillis)
    }

    fun isSameDay(first: Long, second: Long): Boolean {
        val a = Calendar.getInstance().apply { timeInMillis = first }
        val b = Calendar.getInstance().apply { timeInMillis = second }
        // Both fields are needed: the same day of year in two different years is not the same day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    /** "5 March" in the current year, "5 March 2023" otherwise. */
    fun formatDate(timestamp: Long): String {
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val year = Calendar.getInstance().apply { timeInMillis = timestamp }.get(Calendar.YEAR)
        // The comparison is against the device's current year, so the same timestamp formats
        // without a year now and with a year once the year changes.
        val pattern = if (year == thisYear) "d MMMM" else "d MMMM yyyy"
        // A new formatter is built on every call; the default locale decides the month names.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
    }

    /** "09:41". */
    fun formatTime(timestamp: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
}
