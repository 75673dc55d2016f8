package com.alrara.school.diary.data

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

/**
 * Представляет собой полную информацию об уроке, получаемую из дневника.
 * @param startTime время начала урока
 * @param endTime время конца урока
 * @param marks отметки полученные за этот урок (может быть пустым)
 * @param commentary краткий комментарий (обычно заметка учителя, может быть пустым)
 * @param name название предмета
 * @param homework домашнее задание
 * @constructor Конструктор по умолчанию
 */
data class Subject(
    val startTime: String,
    val endTime: String,
    val marks: ArrayList<Mark>,
    val commentary: String,
    val name: String,
    val homework: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Subject> {
            override fun createFromParcel(parcel: Parcel): Subject {
                // Fields are read in exactly the order writeToParcel writes them; reordering
                // either side shifts every later field. A null string read back becomes "".
                val startTime = parcel.readString() ?: ""
                val endTime = parcel.readString() ?: ""
                val marks = ArrayList<Mark>()
                // Reads into the fresh list with Mark.CREATOR, matching writeTypedList in
                // writeToParcel.
                parcel.readTypedList(marks, Mark.CREATOR)
                val commentary = parcel.readString() ?: ""
                val name = parcel.readString() ?: ""
                val homework = parcel.readString() ?: ""
                return Subject(startTime, endTime, marks, commentary, name, homework)
            }

            override fun newArray(size: Int): Array<Subject?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Compares field by field, with marks going through the two-argument deepCompare overload, so
     * the result depends on Mark.equals.
     */
    fun deepCompare(other: Subject): Boolean {
        return ((other.startTime == startTime)
            && (other.endTime == endTime)
            && (other.commentary == commentary)
            && (other.name == name)
            && (other.homework == homework)
            && deepCompare(marks, other.marks))
    }

    override fun describeContents(): Int = 0

    /**
     * Write order here must stay in step with createFromParcel: startTime, endTime, marks,
     * commentary, name, homework.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeTypedList(marks)
        parcel.writeString(commentary)
        parcel.writeString(name)
        parcel.writeString(homework)
    }

    class Mark(val value: String, val description: String) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Mark> {
                // The first string read becomes value and the second becomes description, matching
                // writeToParcel; a null becomes "".
                override fun createFromParcel(parcel: Parcel): Mark {
                    return Mark(parcel.readString() ?: "", parcel.readString() ?: "")
                }

                override fun newArray(size: Int): Array<Mark?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(value)
            parcel.writeString(description)
        }

        /**
         * Two marks are equal when both value and description match; hashCode follows the same
         * fields.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (other !is Mark) return false

            return (other.description == description) && (other.value == value)
        }

        override fun hashCode() = 31 * value.hashCode() + description.hashCode()
    }
}
