/*
 * Holds the subjects of one date and orders days by that date. A Day is sent through an Android
 * Parcel as the typed subject list followed by the date's underscore string. lastUpdateTime and
 * needToUpdate act as a two-hour staleness check, and isUpdating is an atomic flag for guarding a
 * refresh.
 */
package com.alrara.school.diary.data

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean

class Day : Parcelable, Comparable<Day> {
    var lastUpdateTime: Long = 0
    var isUpdating: AtomicBoolean = AtomicBoolean(false)
    var subjects: MutableList<Subject>
    val date: Date

    constructor(subjects: MutableList<Subject>, date: Date) {
        this.subjects = subjects
        this.date = date
    }

    /**
     * Only the subjects and date come from the parcel, so a restored Day has lastUpdateTime 0 and
     * isUpdating false.
     */
    constructor(source: Parcel) {
        subjects = ArrayList()
        source.readTypedList(subjects, Subject.CREATOR)
        // This must be read after the list, in writeToParcel's order. The string has the form
        // day_month_year.
        date = Date(source.readString()!!)
    }

    override fun compareTo(other: Day): Int {
        return date.compareTo(other.date)
    }

    override fun toString(): String {
        return buildString {
            subjects.forEachIndexed { index, subject ->
                append('[')
                append(index + 1)
                append("] ")
                append(subject)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(subjects)
        dest.writeString(date.toString())
    }

    fun needToUpdate(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Two hours is 7,200,000 ms. While lastUpdateTime is still 0, the check is true.
        return (currentTimeMillis - lastUpdateTime) > 1000 * 60 * 60 * 2 // 2 hours
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Day?> = object : Parcelable.Creator<Day?> {
            override fun createFromParcel(source: Parcel): Day {
                return Day(source)
            }

            override fun newArray(size: Int): Array<Day?> {
                return arrayOfNulls(size)
            }
        }
    }
}
