/*
 * Records one subject's mark change as its old and new mark strings.
 */
package com.alrara.school.diary.data

class ChangedSubject(val name: String, val oldMark: String, val newMark: String) {
}
