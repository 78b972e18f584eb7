/*
 * Parses strings into dates, in UTC by default, and formats dates back in the device's default
 * time zone, so a round trip shifts the clock to local time.
 */
package com.branedor.common.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 *
 * Transforma un String a un objeto Date
 */
@SuppressLint("SimpleDateFormat")
fun String.toDate(
        dateFormat: String = "yyyy-MM-dd HH:mm:ss",
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
): Date {
    val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
    parser.timeZone = timeZone
    // Throws ParseException when the start of the text does not match the pattern.
    return parser.parse(this)
}

@SuppressLint("SimpleDateFormat")
fun Date.toString(dateFormat: String): String {
    val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
    parser.timeZone = TimeZone.getDefault()
    return parser.format(this)
}
