/*
 * Extension shorthands on millisecond timestamps that pass straight through to DateUtils for the
 * day checks and the display text.
 */
package support.chat.sdk.utils.extensions

import app.extensions.DateUtils

val Long.isToday: Boolean
    get() = DateUtils.isToday(this)

val Long.isYesterday: Boolean
    get() = DateUtils.isYesterday(this)

/** The day of this timestamp (ms), as the message list writes it. */
fun Long.formatDetailedStrDate(): String = DateUtils.formatDate(this)

/** The time of day of this timestamp (ms), as the message list writes it. */
fun Long.formatTime(): String = DateUtils.formatTime(this)
