/*
 * Pairs one Date with the list of subject mark changes recorded for it.
 */
package com.alrara.school.diary.data

class ChangedDay(val date: Date, val subjects: List<ChangedSubject>) {
}
