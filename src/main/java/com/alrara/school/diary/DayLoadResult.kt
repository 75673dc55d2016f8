/*
 * Result of loading a day: a success flag, error text, and an optional list of new subjects.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.Subject

class DayLoadResult(
    val success: Boolean,
    val errorString: String = "",
    val newSubjects: MutableList<Subject>? = null,
)
