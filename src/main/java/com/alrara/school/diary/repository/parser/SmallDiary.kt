/*
 * Holds parsed days, each with a date and subjects carrying name, homework and marks text, plus
 * parse time.
 */
package com.alrara.school.diary.repository.parser

import com.alrara.school.diary.data.Date

class SmallDiary(
    val days: ArrayList<Day>,
    val updateTime: Long
) {
    class Subject(
        val name: String,
        val homework: String,
        val marks: String
    )

    class Day(
        val date: Date,
        val subjects: ArrayList<Subject>
    )
}
