/*
 * Turns diary XML text into a SmallDiary by walking the string with index searches and cutting off
 * each consumed prefix. It checks the XML declaration, diary and page tags in order, then loops
 * over pages and the days inside each. Each page header gives a month and each day a date. Year
 * and month come from the order of these values compared with the current date. Each day yields
 * subjects built from parallel name, homework and marks slots. A missing header returns null,
 * while a missing month or date stops the loop and keeps the days read so far.
 */
package com.alrara.school.diary.repository.parser

import com.alrara.school.diary.data.Date
import com.alrara.school.diary.util.logError
import com.alrara.school.diary.util.unescapeXmlString
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Created on each read, so YEAR and MONTH below come from the moment of each call.
 */
private val calendar get() = GregorianCalendar(TimeZone.getDefault(), Locale.getDefault())
fun parseSmallDiary(content: String): SmallDiary? {
    var myContent = content
        .trimStart()

    if (!myContent.startsWith("<?xml")) {
        logError("Xml tag not found!!")
        return null
    }
    myContent = myContent
        .moveStringTo(
            myContent.indexOf('>', 0) + 1
        )

    if (!myContent.startsWith("<diary")) {
        logError("Diary tag not found!!")
        return null
    }
    myContent = myContent
        .moveStringTo(
            myContent.indexOf('>', 0) + 1
        )
        .trimStart()

    if (!myContent.startsWith("<page")) {
        logError("Page tag not found!!")
        return null
    }
    val days = ArrayList<SmallDiary.Day>(248)
    var year: Int = calendar.get(Calendar.YEAR)
    var pastMonth = 1
    var pastDate = 1
    // Counts days read across all pages. Only the value 0 is tested, to spot the very first page.
    var i = -1
    page@ while (true) {
        // the first day after a page header takes its month from the header
        var isFirstDay = true
        day@ while (true) {
            i++
            if (isFirstDay) {
                if (!myContent.startsWith("<page")) break@page
                val m = findXmlValue(myContent, "month") ?: break@page
                val currentMonth = monthToInt(m)
                if (i == 0) {
                    // Example: if it is now March (3) and the first page says September (9), the
                    // diary began last calendar year, so the year drops by one.
                    if (calendar.get(Calendar.MONTH) + 1 < currentMonth) {
                        year--
                    }
                }
                // Example: a page for January after one for December means a new year. Because
                // pastMonth starts at 1, this never fires on the first page unless the month name
                // is unknown and gives 0.
                if (currentMonth < pastMonth) {
                    year++
                }
                myContent = myContent
                    .moveStringTo(
                        myContent.indexOf('>', 0) + 1
                    )
                pastMonth = currentMonth
            }
            val d = findXmlValue(myContent, "date") ?: break@page
            val currentDate = d.toInt()
            // Within a page, a falling date means the month rolled over. Example: 30 followed by 2
            // advances the month, and December advancing to January also advances the year.
            if (!isFirstDay) {
                if (currentDate < pastDate) {
                    pastMonth = incrementMonth(pastMonth)
                    if (pastMonth == 1) {
                        year++
                    }
                }
            }
            val date = Date(currentDate, pastMonth, year)
            myContent = myContent.moveStringTo(
                myContent.indexOf("<class>", 0) + 6
            )
            // 0..7 subject names, 8..15 homework, 16..23 marks
            val subjectsArray = ArrayList<String>(24)
            // Each name is the text between the next '>' and the following '<'. The jump to the
            // next line assumes one element per line.
            for (j in 0..7) {
                val start = myContent.indexOf('>') + 1
                subjectsArray.add(
                    j,
                    myContent.substring(start, myContent.indexOf('<', start))
                )
                myContent = myContent.moveStringTo(myContent.indexOf('\n') + 1)
            }

            var tasks = myContent.moveStringTo(
                myContent.indexOf("<tasks>", 0) + 5
            )
            // Homework is the text between "task>" and "</task". Cutting at end + 6 drops "</task"
            // so the next search finds the following task.
            for (j in 8..<16) {
                val start = tasks.indexOf("task>") + 5
                val end = tasks.indexOf("</task", start)
                subjectsArray.add(
                    j,
                    unescapeXmlString(tasks.substring(start, end))
                )
                tasks = tasks.substring(end + 6)
            }
            // Skips the first "<ma" match and starts just after the '<' of the second, so slot 16
            // is read from that element.
            var marks = tasks.moveStringTo(
                tasks.indexOf("<ma", tasks.indexOf("<ma", 0) + 1) + 1
            )
            for (j in 16..23) {
                val start = marks.indexOf('>') + 1
                subjectsArray.add(
                    j,
                    unescapeXmlString(marks.substring(start, marks.indexOf('<', start)))
                )
                marks = marks.moveStringTo(marks.indexOf('\n') + 1)
            }
            var countOfSubjects = 0
            // The count is the highest slot with any non-blank name, homework or mark, plus one.
            // Example: names in slots 0 to 4 and homework in slot 5 give 6. Blank slots below that
            // are kept.
            for (j in 23 downTo 0) {
                val currentSubjectIndex = j % 8
                if (subjectsArray[j].isNotBlank()) {
                    if (countOfSubjects < currentSubjectIndex + 1) {
                        countOfSubjects = currentSubjectIndex + 1
                    }
                }
            }
            val subjects = ArrayList<SmallDiary.Subject>(
                countOfSubjects
            )
            for (j in 0..<countOfSubjects) {
                subjects.add(
                    SmallDiary.Subject(
                        subjectsArray.get(j),
                        subjectsArray.get(j + 8),
                        subjectsArray.get(j + 8 + 8)
                    )
                )
            }
            days.add(
                SmallDiary.Day(
                    date = date,
                    subjects = subjects
                )
            )

            // Looks past the marks for the next "<p" (new page) or "<d" (next day). If neither is
            // found, parsing ends.
            for (j in marks.indices) {
                if (marks[j] == '<') {
                    when (marks[j + 1]) {
                        'p' -> {
                            // The cut keeps "<page" at the front because the page loop checks
                            // startsWith("<page").
                            myContent = marks.moveStringTo(
                                j
                            )
                            pastDate = currentDate
                            continue@page
                        }

                        'd' -> {
                            // Skips the four characters "<day" and continues with the next day on
                            // the same page, so the month is not re-read.
                            myContent = marks.moveStringTo(
                                j + 4
                            )
                            pastDate = currentDate
                            isFirstDay = false
                            continue@day
                        }
                    }
                }
            }
            break@page
        }
    }
    return SmallDiary(
        days = days,
        updateTime = System.currentTimeMillis()
    )
}

/**
 * Because callers pass indexOf(...) + 1, a missing match gives 0 and leaves the string unchanged.
 */
fun String.moveStringTo(startIndex: Int) = substring(startIndex)
/**
 * Returns the text after the times-th occurrence of char. If there are fewer occurrences, i
 * becomes -1 and the pre-increment returns the whole string.
 */
fun skipTimes(xml: String, char: Char, times: Int): String {
    var i = -1
    for (j in 0..<times) {
        i = xml.indexOf(char, i + 1)
        if (i == -1) {
            break
        }
    }
    return xml.substring(++i)
}


fun findXmlValue(xml: String, name: String): String? {
    // The + 2 skips the `="` after the name. If name is absent, the search still starts at
    // name.length + 1.
    var i = xml.indexOf(name) + name.length + 2
    val y = xml.indexOf('\"', i)
    // Only a missing closing quote makes y smaller than i.
    if (y < i) return null
    return xml.substring(i, y)
}

/**
 * The twelve listed month names map to 1 through 12. Any other text gives 0.
 */
fun monthToInt(month: String): Int {
    return when (month) {
        "Январь" -> 1
        "Февраль" -> 2
        "Март" -> 3
        "Апрель" -> 4
        "Май" -> 5
        "Июнь" -> 6
        "Июль" -> 7
        "Август" -> 8
        "Сентябрь" -> 9
        "Октябрь" -> 10
        "Ноябрь" -> 11
        "Декабрь" -> 12
        else -> 0
    }
}

/**
 * Picks a year for month m within a school year split at September. Examples: in October, m = 3
 * gives next year; in March, m = 10 gives last year; in March, m = 3 gives this year.
 */
fun getYear(m: Int): Int {
    val curM: Int = Calendar.getInstance().get(Calendar.MONTH) + 1
    if (curM < 9 && m < 9 || curM >= 9 && m > 5) {
        return Calendar.getInstance().get(Calendar.YEAR)
    } else if (curM >= 9 && m <= 5) {
        return Calendar.getInstance().get(Calendar.YEAR) + 1
    } else if (curM < 9 && m >= 9) {
        return Calendar.getInstance().get(Calendar.YEAR) - 1
    }
    return Calendar.getInstance().get(Calendar.YEAR)
}

private fun incrementMonth(month: Int): Int {
    // December, or any larger value, wraps to January.
    if (month >= 12) {
        return 1
    }
    return month + 1
}
