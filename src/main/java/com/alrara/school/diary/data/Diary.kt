package com.alrara.school.diary.data

/**
 * Equality and hash come from the days list, which can change after the Diary is placed in a
 * collection.
 */
data class Diary(val days: MutableList<Day>) : Collection<Day> {

    override val size: Int
        get() = days.size

    /**
     * Scans every day, without relying on the list being sorted.
     */
    fun tryGetDate(date: Date) : Day? {
        for (day in days) {
            if (day.date == date) {
                return day
            }
        }
        return null
    }

    fun tryGetDateIndex(date: Date) : Int {
        for ((i, day) in days.withIndex()) {
            if (day.date == date) {
                return i
            } else if (day.date after date) {
                return -1
            }
        }
        return -1
    }

    fun getOrCreateDay(date: Date) : Day {
        for ((i, existingDay) in days.withIndex()) {
            if (existingDay.date == date) {
                // day exists
                return existingDay
            } else if (existingDay.date after date) {
                // create day and return
                val day = Day(ArrayList(), date)
                // Inserting before the first later day keeps the list sorted by date with no
                // duplicate dates.
                days.add(i, day)
                return day
            }
        }
        // create day and return
        val day = Day(ArrayList(), date)
        // Reached when the date is later than all days or the list is empty, so appending keeps
        // the order.
        days.add(day)
        return day
    }

    operator fun get(i: Int) : Day {
        // Negative indexes pass this check and fail in the list with its own exception.
        if (days.size > i) {
            return days[i]
        } else {
            throw NoSuchElementException("Day of index $i doesn't contains in diary of size ${days.size}")
        }
    }

    /**
     * Returns `true` if this collection contains the specified [element]. Always returns `false` if the collection is empty.
     */
    override fun contains(element: Day): Boolean {
        return days.contains(element);
    }

    /**
     * Returns `true` if this collection contains all elements of the specified collection [elements].
     * Returns `true` if the specified collection is empty.
     */
    override fun containsAll(elements: Collection<Day>): Boolean {
        return days.containsAll(elements);
    }

    /**
     * Returns `true` if the collection has no [elements][Collection.size].
     */
    override fun isEmpty(): Boolean {
        return days.isEmpty()
    }

    /**
     * Returns an [iterator][Iterator] over the elements of this object.
     */
    override fun iterator(): Iterator<Day> {
        return days.iterator();
    }
}
