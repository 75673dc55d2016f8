/*
 * Holds one subject's row in a Term: its final mark, average mark and list of marks, all as
 * strings.
 */
package com.alrara.school.diary.data

data class TermSubject(val subject: String, val finalMark: String, val avgMark: String, val marks: MutableList<String>)
