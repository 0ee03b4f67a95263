/*
 * Formats dates as HH:mm time and dd/MM/yyyy date strings, and parses UTC ISO timestamps with
 * milliseconds. All three formatter instances are shared by every caller.
 */
package io.github.fensano.chat_sdk.internal.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeParser {
    /**
     * No zone is set on the display formatters, so they use the device's default time zone.
     */
    private val simpleTimeFormatter = SimpleDateFormat("HH:mm", Locale.US)
    private val simpleDateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    // The literal Z means UTC, so the parser reads in UTC whatever the device's zone.
    private val dateIsoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    fun toSimpleTimeString(date: Date?): String {
        return date?.let { simpleTimeFormatter.format(it) } ?: ""
    }
    fun Date?.toSimpleDateString(): String {
        return this?.let { simpleDateFormatter.format(it) } ?: ""
    }
    fun String?.toDate(): Date? {
        // A null string, an empty string or one that does not match the pattern gives null instead
        // of throwing.
        if (this.isNullOrEmpty()) return null
        return try {
            dateIsoFormatter.parse(this)
        } catch (e: Exception) {
            null
        }
    }
}
