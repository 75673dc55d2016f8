@file:JvmName("DaySubjectExtendedMarksAdapterKt")

package com.alrara.school.diary.ui.adapter

/**
 * Drops everything up to the first "-" after the second space, if that dash is not right after it;
 * e.g. "Ivanov I. I. - test" becomes " test". Otherwise the text is returned unchanged.
 */
fun cutTeachersName(text: String): String {
    // Find the first space in the text
    val i = text.indexOf(' ');
    if (i == -1) return text // No spaces, do nothing with the text

    val j = text.indexOf(' ', i + 1);
    if (j == -1) return text; // Only one space found, do not cut the text

    val k = text.indexOf("-", j+1);
    if (k == -1) {
        return text;
    } else if (k > j + 1) {
        return text.substring(k+1);
    } else {
        return text;
    }
}
