/*
 * Holds a subject name together with its list of mark changes.
 */
package com.alrara.school.diary

class SubjectChange(name: String, markChanges: MutableList<MarkChange>) {
    val name = name
    val markChanges = markChanges
}
