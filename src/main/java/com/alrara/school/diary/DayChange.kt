/*
 * Holds the subject changes found for one date; each one becomes a single notification.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.Date

class DayChange(
    val date: Date,
    val subjectChanges: MutableList<SubjectChange>
)
