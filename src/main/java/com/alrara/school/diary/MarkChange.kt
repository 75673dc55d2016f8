/*
 * Pairs a subject mark with its previous mark, null by default.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.Subject

class MarkChange(val oldMark: Subject.Mark? = null, val newMark: Subject.Mark) {
}
