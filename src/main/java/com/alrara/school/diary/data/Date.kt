package com.alrara.school.diary.data

import java.util.Calendar

/**
 * Класс даты для удобного сравнения и вывода
 * @property day день
 * @property month месяц
 * @property year год
 * @constructor Создает дата из параметров или [Calendar]
 * @throws IllegalArgumentException при невозможности создать дату
 */
class Date : Comparable<Date> {
    /**
     * Fields are mutable, so changing a Date held as a map key or set element breaks hashCode
     * lookups.
     */
    var day: Int
    var month: Int
    var year: Int

    constructor(cal: Calendar) {
        day = cal.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based; adding one keeps month in 1..12, matching the string
        // form.
        month = cal.get(Calendar.MONTH) + 1
        year = cal.get(Calendar.YEAR)
    }

    constructor(day: Int, month: Int, year:Int) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * Конструктор даты из строки
     * @param string строка вида 31_12_2020
     */
    constructor(string: String) {
        // Leftover pieces after the third are ignored, and a non-numeric part throws
        // NumberFormatException.
        val list = string.split('_')

        if (list.size < 3) {
            throw IllegalArgumentException("Error parsing date")
        } else {
            day = Integer.parseInt(list[0])
            month = Integer.parseInt(list[1])
            year = Integer.parseInt(list[2])
        }
    }

    fun getCalendar(): Calendar {
        // A new Calendar on each call, so dates on several threads change no shared state.
        var cal = Calendar.getInstance()
        // Noon keeps the day from shifting when a daylight-saving change moves the clock an hour.
        cal.set(year, month - 1, day, 12, 0, 0)
        return cal
    }

    fun getUnixTime(): Long {
        val time = getCalendar().getTimeInMillis() / 1000
        return time
    }

    fun minus(x: Int): Date {
        return plus(-x)
    }

    operator fun plus(x: Int): Date {
        val cal = getCalendar()
        cal.add(Calendar.DAY_OF_MONTH, x)
        // Calendar rolls the month and year, so 31_1_2020 plus 1 gives 1_2_2020.
        return Date(cal)
    }

    infix fun after(x: Date): Boolean {
        // Assumes normalized fields; then it is true only when this date is strictly later.
        return year > x.year || (year >= x.year && month > x.month) || (year >= x.year && month >= x.month && day > x.day)
    }

    infix fun before(x: Date): Boolean {
        return year < x.year || (year <= x.year && month < x.month) || (year <= x.year && month <= x.month && day < x.day)
    }

    /**
     * Same as before, except equal dates also return true.
     */
    infix fun beforeOrToday(x: Date): Boolean {
        return year < x.year ||
                (year == x.year && month < x.month) ||
                (year == x.year && month == x.month && day <= x.day)
    }

    /**
     * Возвращает дату в обычном виде (31.12.2020)
     * @return [String]
     */
    fun toNormalDateString(): String {
        // Day and month are not zero-padded: 1_2_2020 prints 1.2.2020.
        return "$day.$month.$year"
    }

    /**
     * Преобразует данные к строке для конструктора из строки
     * @return [String] вида 31_12_2020
     */
    override fun toString(): String {
        // Must stay in day_month_year order to round-trip through the string constructor and
        // parceling.
        return "${day}_${month}_${year}"
    }

    override operator fun compareTo(x: Date): Int {
        return if (this after x)
            1
        else if (this before x)
            -1
        else
            0

    }

    operator fun inc(): Date = this.plus(1)
    operator fun dec(): Date = this.minus(1)


    override fun hashCode(): Int {
        var result = day.hashCode()
        result = 31 * result + month.hashCode()
        result = 31 * result + year.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other is Date) {
            return (day == other.day) && (month == other.month) && (year == other.year)
        } else {
            return false
        }
    }

    companion object {
        fun current() = Calendar.getInstance().let {
            it.timeInMillis = System.currentTimeMillis()
            Date(it)
        }

        fun currentWithOffset(offsetDays: Int) = Calendar.getInstance().let {
            it.timeInMillis = System.currentTimeMillis()
            it.add(Calendar.DAY_OF_MONTH, offsetDays)
            Date(it)
        }

    }
}
