package com.alrara.school.diary.util

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.util.TypedValue
import com.alrara.school.diary.R
import com.alrara.school.diary.data.DayOfWeek

/**
 * Group 1 is the entity without & and ;, for example "#39" or "amp". Hex forms like &#x27; don't
 * match and stay unchanged.
 */
private val xmlEntity = Regex("&(#[0-9]+|[a-zA-Z]+);")
private val xmlEntities = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
    "laquo" to "«", "raquo" to "»", "nbsp" to " "
)

/**
 * Replaces the named entities above and numeric ones (&#39;) in one pass, so "&amp;lt;" gives
 * "&lt;". Unknown entities stay as they are.
 */
fun unescapeXmlString(string: String): String = xmlEntity.replace(string) {
    val entity = it.groupValues[1]
    // "&#39;" gives "'", and a named entity missing from the map, such as "&copy;", comes back as
    // it was.
    if (entity[0] == '#') entity.substring(1).toInt().toChar().toString() else xmlEntities[entity] ?: it.value
}

fun logError(message: String) {
    Log.e("Diary", message)
}

fun getThemeColor(theme: Resources.Theme, attr: Int): Int {
    val value = TypedValue()
    // Passing true follows references, so an attribute that points to a color resource yields the
    // color itself.
    theme.resolveAttribute(attr, value, true)
    return value.data
}

fun Context.getThemeAccentColor(): Int = getThemeColor(theme, R.attr.colorAccent)

fun getThemeBackgroundColor(context: Context): Int = getThemeColor(context.theme, android.R.attr.colorBackground)

/**
 * Takes a Calendar.DAY_OF_WEEK value (Sunday = 1) and gives the Russian weekday name.
 */
fun getCalendarDayOfWeekString(dayOfWeek: Int): String = DayOfWeek.fromInt((dayOfWeek + 5) % 7).toString()
