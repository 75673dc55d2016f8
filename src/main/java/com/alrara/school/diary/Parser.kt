/*
 * Fetches pages of the school diary site over HTTPS with the user's cookie string, and scrapes day
 * schedules, term mark tables, the list of selectable terms, electives and elective comments out
 * of the raw HTML. Scraping relies on the string helpers at the top: skipUntil moves a cursor
 * string past a marker and yields an empty string when the marker is missing, and takeUntil reads
 * up to a marker. Every parser keeps reassigning one content string with these helpers, so its
 * order of calls follows the order of elements on the page. Each loader first returns early for
 * the demo cookie, then opens a connection with the shared timeouts and browser headers. It treats
 * a non-200 code or an exception as failure and wraps its result in a success flag with an
 * optional message. generateDayChange compares two parsed days to report new or changed marks.
 */
package com.alrara.school.diary

import androidx.core.text.HtmlCompat
import com.alrara.school.diary.data.AttachedFile
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Elective
import com.alrara.school.diary.data.ElectiveComment
import com.alrara.school.diary.data.Electives
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.ui.adapter.round
import com.alrara.school.diary.user.DEMO_COOKIE
import com.alrara.school.diary.util.unescapeXmlString
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/**
 * Timeout in milliseconds applied to both connecting and reading on every request below; 30000 is
 * thirty seconds.
 */
const val defaultTimeout = 30000

const val usePostForTerm = true

/**
 * Returns the text after the first occurrence of until, or an empty string when it is absent; for
 * example skipUntil("a<b>c", ">") gives "c". The parsers below treat a blank result as "marker not
 * found", and that also ends their loops.
 */
fun skipUntil(string: String, until: String): String {
    var i = string.indexOf(until)
    return if (i == -1) "" else string.substring(i + until.length)
}

/**
 * Like skipUntil, but the marker itself is kept: skipUntilExclusive("x<td>1", "<td>") gives
 * "<td>1", so a following startsWith check on the marker still works.
 */
fun skipUntilExclusive(string: String, until: String): String {
    var i = string.indexOf(until)
    return if (i == -1) "" else string.substring(i)
}

/**
 * Applies skipUntil the given number of times in a row; skipUntilTimes("8:00</td><td>8:45", ">",
 * 2) gives "8:45". If any step misses, the whole result is empty; with times 0 the input comes
 * back unchanged.
 */
fun skipUntilTimes(string: String, until: String, times: Int): String {
    var result = string
    for (i in 0 until times) {
        val index = result.indexOf(until)
        if (index == -1) return ""
        result = result.substring(index + until.length)
    }
    return result
}

/**
 * Returns the text before the first occurrence of until, or the whole string when it is absent,
 * which is the opposite fallback of skipUntil. With unescapeXml the taken piece is decoded.
 * Callers that advance the cursor by the taken length need the raw, undecoded piece, so several of
 * them unescape separately.
 */
fun takeUntil(string: String, until: String, unescapeXml: Boolean = false): String {
    val i = string.indexOf(until)
    return if (unescapeXml) {
        unescapeXmlString(if (i != -1) string.substring(0, i) else string)
    } else {
        if (i != -1) string.substring(0, i) else string
    }
}

/**
 * Removes every "<br />" tag and joins the pieces with nothing between them, so "a<br />b<br />"
 * becomes "ab". Input without the tag is returned as is.
 */
fun parseHomeworkBrTags(raw: String): String {
    if (!raw.contains("<br />")) return raw
    val builder = StringBuilder()
    var rest = raw
    while (true) {
        val i = takeUntil(rest, "<br />")
        builder.append(i)
        // After this, rest starts at the tag that takeUntil stopped on, or is empty when no tag
        // was left.
        rest = rest.substring(i.length)
        if (!rest.startsWith("<br")) break
        // Six is the length of "<br />", the only tag rest can start with here.
        rest = rest.substring(6)
    }
    return builder.toString()
}

/**
 * Loads one day page for the given date and turns each lesson row into a Subject with its times,
 * name, teacher, homework and marks. The demo cookie returns four fixed lessons without a request.
 * Otherwise, connection failures, non-200 codes and parse exceptions each map to a failed
 * DayLoadResult with a Russian message.
 */
fun loadAndParseDay(date: Date, cookies: String): DayLoadResult {
    // демо-аккаунт: данные без обращения к серверу
    if (cookies == DEMO_COOKIE) {
        return DayLoadResult(
            true, "",
            mutableListOf(
                Subject(
                    "8:00",
                    "8:45",
                    arrayListOf(),
                    "",
                    "Математика",
                    "Демо",
                ),
                Subject(
                    "8:00",
                    "8:45",
                    arrayListOf(),
                    "",
                    "Математика",
                    "Демо",
                ),
                Subject(
                    "8:00",
                    "8:45",
                    arrayListOf(
                        Subject.Mark("5", "Домашняя работа"),
                    ),
                    "",
                    "Математика",
                    "Демо",
                ),
                Subject(
                    "8:00",
                    "8:45",
                    arrayListOf(),
                    "",
                    "Математика",
                    "Демо",
                ),
            )
        )
    }
    // The day is selected by the date's Unix time in the for query parameter.
    val connection = URL("https://edu.tatar.ru/user/diary/day?for=${(date.getUnixTime())}").openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
        doInput = true
    }

    setBrowserHeaders(connection)

    // Every request here carries the caller's raw cookie string as its Cookie header.
    connection.setRequestProperty("Cookie", cookies)

    try {
        // connect can throw on network errors, and responseCode waits for the server's answer.
        // Both are inside try, so either problem becomes a failure result instead of an exception.
        connection.connect()
        val code = connection.responseCode
        if (code != 200) return DayLoadResult(false, "Запрос завершился с ошибкой.")
    } catch (e: Exception) {
        return DayLoadResult(false, "Не удалось совершить запрос на загрузку дня.")
    }

    val result = ArrayList<Subject>()

    try {
        val timeParsingDay = System.currentTimeMillis()

        // The whole response body is read into one string, and the cursor below only ever moves
        // forward through it.
        var content = connection.inputStream.bufferedReader().readText()

        // Both markers must be present in this order; if either is missing, content becomes empty
        // and the blank check reports an unparseable page.
        content = skipUntil(content, "<table class=\"main\">")
        content = skipUntil(content, "<tr style=\"text-align: center;\">")

        if (content.isBlank()) return DayLoadResult(false, "Не удалось разобрать страницу с днем.")

        // Each iteration consumes one lesson row. Cells are found by their style attributes: a row
        // opens after "center;\">" and each data cell after "middle;\">". The loop ends when no
        // further row or cell marker is found.
        while (true) {
            content = skipUntil(content, "center;\">")
            if (content.isBlank()) break
            content = skipUntil(content, "middle;\">")
            if (content.isBlank()) break
            // The start time runs up to the next tag. Skipping two '>' characters jumps over that
            // closing tag and the opening tag of the end time, so "8:00</b><b>8:45<" leaves
            // "8:45<".
            val from = takeUntil(content, "<")
            content = skipUntilTimes(content, ">", 2)
            val to = takeUntil(content, "<")
            content = skipUntil(content, "middle;\">")
            val subjectName = takeUntil(content, "<")
            content = skipUntil(content, "<p>")
            // The teacher is the unescaped text of the first paragraph after the name, read up to
            // "</p"; it is trimmed when the Subject is built.
            val teacher = takeUntil(content, "</p", true)
            content = skipUntil(content, "middle;\">")
            content = skipUntil(content, "<i>")
            // Homework is the unescaped text of the <i> element up to the first tag. A single
            // leading newline is dropped so the text starts with its first visible character.
            var hometask = takeUntil(content, "<", true)
            if (hometask.isNotEmpty() && hometask[0] == '\n') hometask = hometask.substring(1)
            content = skipUntil(content, "middle;\">")
            // The Subject is created with an empty mark list and added before its marks are
            // parsed. Marks are then appended to subject.marks, which is the same list held in
            // result.
            val subject = Subject(from, to, ArrayList(), hometask, subjectName, teacher.trim())
            result.add(subject)
            content = content.trimStart()

            // A nested table right after the lesson holds its marks; without it the lesson simply
            // has no marks.
            if (content.startsWith("<table")) {
                content = skipUntil(content, "tr>").trimStart()
                // Each mark cell looks like <td title="detail" ...><div>mark</div>...</td>. The
                // title attribute may be quoted, unquoted or absent; when it is absent the
                // description stays empty.
                while (content.startsWith("<td")) {
                    // Three is the length of "<td".
                    content = content.substring(3).trimStart()
                    var mark = ""
                    var detail = ""
                    if (content.startsWith("title=\"")) {
                        // Seven and six are the lengths of title=" and title=. The raw detail
                        // length is used to advance the cursor, and only then is the detail
                        // unescaped.
                        content = content.substring(7)
                        detail = takeUntil(content, "\"")
                        content = content.substring(detail.length)
                    } else if (content.startsWith("title=")) {
                        content = content.substring(6)
                        // An unquoted title runs up to the closing '>' of the tag.
                        detail = takeUntil(content, ">")
                        content = content.substring(detail.length)
                    }
                    content = skipUntil(content, "div>")
                    mark = takeUntil(content, "<")
                    subject.marks.add(Subject.Mark(mark, unescapeXmlString(detail)))
                    content = skipUntil(content, "</td>").trimStart()
                }
            }
        }
        println("Day parsing $date performed in ${System.currentTimeMillis() - timeParsingDay} ms")
        return DayLoadResult(true, newSubjects = result)
    } catch (e: Exception) {
        return DayLoadResult(false, "Неизвестная ошибка при разборе дня.")
    }
}

/**
 * Compares lessons by position: lesson i of the new day is matched only with lesson i of the old
 * day, and only if both have the same name. Lessons found only in the new list, or renamed ones,
 * are ignored. Returns null when no mark changed, so null means there is nothing to report.
 */
fun generateDayChange(date: Date, oldSubjects: List<Subject>, newSubjects: List<Subject>): DayChange? {
    val change = DayChange(date, ArrayList())
    for (index in newSubjects.indices) {
        val newSubj = newSubjects[index]
        val oldSubj = oldSubjects.getOrNull(index) ?: continue

        if (oldSubj.name != newSubj.name) continue

        val subChange = SubjectChange(newSubj.name, ArrayList())

        // Marks are also matched by index. A mark at a new index gives MarkChange(null, newMark),
        // and a mark whose value or description differs gives MarkChange(old, new). Marks that
        // vanished from the new list produce nothing. Example: old ["4"] and new ["5", "3"] yield
        // two changes, 4→5 and null→3.
        for (markIndex in newSubj.marks.indices) {
            val newMark = newSubj.marks[markIndex]
            val oldMark = oldSubj.marks.getOrNull(markIndex)
            if (oldMark != null) {
                if (oldMark.value != newMark.value || oldMark.description != newMark.description)
                    subChange.markChanges.add(MarkChange(oldMark, newMark))
            } else subChange.markChanges.add(MarkChange(null, newMark))
        }
        if (subChange.markChanges.size > 0) change.subjectChanges.add(subChange)
    }
    if (change.subjectChanges.isEmpty()) return null
    return change
}

/**
 * Loads the mark table of one term; the demo cookie returns seven identical fixed subjects. The
 * page comes in one of two layouts, told apart by the class of the first table. An unknown layout
 * returns a failure without a message, while network and parse errors return a Russian message.
 */
fun loadAndParseTerm(termIdent: TermIdent, cookies: String): TermLoadResult {
    if (cookies == DEMO_COOKIE) {
        return TermLoadResult(
            true, "",
            Term(
                termIdent, mutableListOf(
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    ),
                    TermSubject(
                        subject = "Математика",
                        avgMark = "5.0",
                        finalMark = "5",
                        marks = mutableListOf("5", "5", "5", "5", "5")
                    )
                ), "5.0", "5.0",
                System.currentTimeMillis()
            )
        )
    }
    // The term code goes into the query string and, URL-encoded, into the year form field of the
    // POST body.
    val connection = URL("https://edu.tatar.ru/user/diary/term?term=${termIdent.code}").openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "POST"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
        doInput = true
        doOutput = true
    }

    // Only this request passes the term page address as the second argument.
    setBrowserHeaders(connection, "https://edu.tatar.ru/user/diary/term")

    connection.setRequestProperty("Cookie", cookies)

    try {
        // The body is written and closed before responseCode is read, because reading the response
        // code completes the request and the output stream can no longer be used after that.
        val postData = "year=${URLEncoder.encode(termIdent.code, "UTF-8")}"

        connection.connect()
        connection.outputStream.apply {
            write(postData.toByteArray(Charsets.UTF_8))
            flush()
            close()
        }
        val code = connection.responseCode
        if (code != 200) return TermLoadResult(false, "Запрос завершился с ошибкой.")
    } catch (e: Exception) {
        return TermLoadResult(false, "Не удалось совершить запрос на загрузку страницы.")
    }

    val termSubjects = ArrayList<TermSubject>()
    // The Term is created up front with "-" for both summaries. Each layout branch overwrites them
    // only when it finds values, so callers see "-" when none were present.
    val result = Term(termIdent, termSubjects, "-", "-", System.currentTimeMillis())

    try {
        val timeParsingTerm = System.currentTimeMillis()

        var content = connection.inputStream.bufferedReader().readText()
        // After this skip the cursor starts inside the class attribute, so takeUntil reads the
        // class value without moving the cursor.
        content = skipUntil(content, "<table class=\"")
        // сайт отдаёт одну из двух разметок таблицы оценок
        val tableType = takeUntil(content, "\"")
        // Layout "table": the header row names each column, and body cells are interpreted by the
        // header text of their column.
        if (tableType == "table") {
            // The cursor is placed on the first header cell with its "<td>" kept, so the loop
            // condition can see it.
            content = skipUntilExclusive(skipUntil(content, "<thead>"), "<td>")

            val dayNames = ArrayList<String>()
            // Each header cell is read raw and unescaped for storage. The cursor then moves past
            // the raw text plus the five characters of "</td>", and HTML comments between cells
            // are skipped.
            while (content.startsWith("<td>")) {
                content = content.substring(4)
                val dayName = takeUntil(content, "</td>")
                dayNames.add(unescapeXmlString(dayName))
                content = content.substring(dayName.length + 5).trimStart()
                if (content.startsWith("<!")) content = skipUntil(content, "-->").trimStart()
            }

            content = skipUntil(content, "<tbody>")
            if (content.isBlank()) return TermLoadResult(false)

            while (true) {
                content = content.trimStart()

                if (!content.startsWith("<tr>")) break

                content = content.substring(4).trimStart()

                val marks = ArrayList<String>()

                var subjectName = ""
                var subjectAverageMark = "-"

                var dayNameIndex = 0

                // Cells are matched to headers by position. A header containing "Предмет" marks
                // the subject name, "Годовая оценка" marks the final mark, and headers that begin
                // with a digit are mark columns; cells in other columns are read and dropped.
                // Cells beyond the known headers get an empty header and are dropped too.
                while (content.startsWith("<td>")) {
                    content = content.substring(4)
                    val cellContent = unescapeXmlString(takeUntil(content, "</td>"))
                    val dayName = dayNames.getOrNull(dayNameIndex) ?: ""

                    if (dayName.contains("Предмет")) subjectName = cellContent
                    else if (dayName.contains("Годовая оценка")) subjectAverageMark = cellContent
                    else if (dayName.isNotEmpty() && dayName[0].isDigit()) marks.add(cellContent)

                    content = skipUntil(content, "</td>").trimStart()
                    if (content.startsWith("<!")) content = skipUntil(content, "-->").trimStart()
                    dayNameIndex++
                }

                if (content.startsWith("</tr>")) content = content.substring(5).trimStart()

                // avgMark is the mean of the cells that parse as integers, passed to round with 2;
                // with no numeric marks it is the empty string. Example: ["5", "4", "-"] gives 9 /
                // 2 = 4.5.
                val termSubject = TermSubject(
                    subject = subjectName,
                    finalMark = subjectAverageMark,
                    avgMark = marks.mapNotNull { it.toIntOrNull() }
                        .let { list -> if (list.isEmpty()) "" else round(list.sum() / list.size.toDouble(), 2) }
                        .toString(),
                    marks = marks
                )
                termSubjects.add(termSubject)
            }

            // The overall average weighs every numeric mark of every subject equally, not the
            // subject averages. Subjects with marks [5, 5, 5] and [3] give 18 / 4 = 4.5, not 4.0.
            val summaryAverageMarks = termSubjects
                .flatMap { it.marks }
                .mapNotNull { it.toIntOrNull() }
            if (summaryAverageMarks.isNotEmpty()) {
                result.summaryAvgMark =
                    round(summaryAverageMarks.sum() / summaryAverageMarks.size.toDouble(), 2).toString()
            }

            // The overall final average is the mean of the subjects' final marks that parse as
            // integers; non-numeric finals such as "-" are skipped.
            val summaryFinalMarks = termSubjects
                .mapNotNull { it.finalMark.toIntOrNull() }
            if (summaryFinalMarks.isNotEmpty()) {
                result.summaryFinalAvgMark =
                    round(summaryFinalMarks.sum() / summaryFinalMarks.size.toDouble(), 2).toString()
            }

            return TermLoadResult(true, newTerm = result)
        }
        // Layout "table term-marks": each body row is collected as a flat list of cell texts in
        // tempMarks, then interpreted by its size and first entry.
        if (tableType == "table term-marks") {
            content = skipUntil(content, "<tbody>")
            if (content.isBlank()) return TermLoadResult(false)
            // Used as a flag that is set to 1 once a totals row has been seen.
            var hasSummaryAvgMark = 0
            val tempMarks = ArrayList<String>()
            while (true) {
                content = content.trimStart()

                if (!content.startsWith("<tr>")) {
                    break
                }

                content = content.substring(4).trimStart()

                // A first cell with a colspan attribute is left to the totals branch below.
                while (content.startsWith("<td") && !(tempMarks.isEmpty() && content.startsWith("<td colspan"))) {
                    // The opening tag, with any attributes, is skipped up to its '>'. The raw cell
                    // text is measured before unescaping, so the cursor advances past it plus the
                    // five characters of "</td>".
                    content = skipUntil(content.substring(3), ">")
                    val mark = takeUntil(content, "</td>")
                    tempMarks.add(unescapeXmlString(mark))
                    content = content.substring(mark.length + 5).trimStart()

                    // Several HTML comments in a row may follow a cell.
                    while (content.startsWith("<!")) {
                        content = skipUntil(content, "-->").trimStart()
                    }
                }

                // Totals row: "ИТОГО" is stored in place of the colspan label, then the overall
                // average from the next cell. After skipping four more cell openings, the overall
                // final mark is read. Blank values become "-", which gives the list ["ИТОГО", avg,
                // final] checked below.
                if (content.startsWith("<td colspan")) {
                    content = skipUntil(skipUntil(content, "</td"), "td>")
                    tempMarks.add("ИТОГО")
                    var summaryAverageMark = takeUntil(content, "<")
                    tempMarks.add(if (summaryAverageMark.isBlank()) "-" else unescapeXmlString(summaryAverageMark))
                    content = skipUntil(content, "<td>")
                    content = skipUntil(content, "<td>")
                    content = skipUntil(content, "<td>")
                    content = skipUntil(content, "<td>")
                    var summaryFinalAverageMark = takeUntil(content, "<")
                    tempMarks.add(if (summaryFinalAverageMark.isBlank()) "-" else unescapeXmlString(summaryFinalAverageMark))
                }

                if (content.startsWith("</tr>")) {
                    content = content.substring(5).trimStart()
                }

                // Totals take priority: tempMarks[1] is the overall average and the last entry is
                // the overall final mark.
                if (tempMarks.size >= 3 && tempMarks.first().contains("ИТОГО")) {
                    result.summaryAvgMark = tempMarks[1]
                    result.summaryFinalAvgMark = tempMarks.last()
                    hasSummaryAvgMark = 1
                } else if (tempMarks.size >= 4) {
                    val subject = TermSubject(
                        subject = tempMarks[0],
                        finalMark = tempMarks.last().let { if (it.isBlank()) "-" else it.trimStart() },
                        avgMark = tempMarks[tempMarks.size - 3],
                        marks = ArrayList()
                    )
                    for (i in 1 until tempMarks.size - 3) {
                        if (tempMarks[i].isNotBlank()) subject.marks.add(tempMarks[i])
                    }
                    termSubjects.add(subject)

                }

                // The buffer is reused for the next row, so it must be emptied here.
                tempMarks.clear()
            }

            // Without a totals row, the average summary is set to "-"; the final summary keeps its
            // initial "-".
            if (hasSummaryAvgMark == 0) {
                println("Warning: no summary avg mark. Weird!!!")
                result.summaryAvgMark = "-"
            }

            println("Parsing term ${termIdent.name} took ${System.currentTimeMillis() - timeParsingTerm} ms")

            result.subjects = termSubjects
            return TermLoadResult(true, newTerm = result)
        }

        // Neither known table class was found, including when the page has no table at all; this
        // is a failure with no message.
        return TermLoadResult(false)
    } catch (e: Exception) {
        return TermLoadResult(false, "Неизвестная ошибка при разборе страницы")
    }
}

/**
 * The demo cookie gives three fixed terms with the first one selected. Otherwise the page is
 * requested up to 15 times in a row with no pause, and the first successful result is returned; a
 * failure comes back only after every attempt has failed.
 */
fun loadAndParseTermsInDefaultTermPage(cookies: String): ParseAvailableTermsResult {
    if (cookies == DEMO_COOKIE) {
        val list = arrayListOf(
            TermIdent("1 полугодие", "1"),
            TermIdent("2 полугодие", "2"),
            TermIdent("Год", "year")
        )
        return ParseAvailableTermsResult(true, list, list[0])
    }
    for (tries in 0 until 15) {
        println("Attempt to load default term page: $tries")
        val parseAvailableTermsResult =
            loadAndParseTermsInDefaultTermPageImpl(cookies)
        if (parseAvailableTermsResult.success) return parseAvailableTermsResult
    }
    return ParseAvailableTermsResult(false)
}

fun loadAndParseTermsInDefaultTermPageImpl(cookies: String): ParseAvailableTermsResult {
    // Term 0 is requested only to get the term selector that parseAvailableTerms reads.
    val connection = URL("https://edu.tatar.ru/user/diary/term?term=0").openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
    }

    setBrowserHeaders(connection)

    connection.setRequestProperty("Cookie", cookies)

    try {
        connection.connect()
        val code = connection.responseCode
        if (code != 200) return ParseAvailableTermsResult(false)
    } catch (e: Exception) {
        return ParseAvailableTermsResult(false)
    }

    try {
        val timeParsingTerms = System.currentTimeMillis()

        val result =
            parseAvailableTerms(connection.inputStream.bufferedReader().readText())

        println("Parse available terms took ${System.currentTimeMillis() - timeParsingTerms} ms")

        return result
    } catch (e: Exception) {
        return ParseAvailableTermsResult(false)
    }
}

/**
 * Reads the options of the element named term, each expected as <option value="CODE" selected =
 * "selected">NAME</option>, where the selected part is optional. Returns success even with no
 * options, and selectedTerm stays null when no option is marked. The unread rest of the page is
 * passed back as the fourth field.
 */
fun parseAvailableTerms(content: String): ParseAvailableTermsResult {
    var content = content
    content = skipUntil(content, "name=\"term\"")
    content = skipUntil(content, ">")

    if (content.isBlank()) return ParseAvailableTermsResult(false)

    val terms = ArrayList<TermIdent>()
    var selectedTerm: TermIdent? = null
    while (content.startsWith("<option value=\"")) {
        // 15 is the length of <option value=".
        content = content.substring(15)

        val code = takeUntil(content, "\"")
        // The cursor skips the code and its closing quote.
        content = content.substring(code.length + 1).trimStart()
        var isThisTermSelected = false
        // The selected marker is matched literally, spaces included; 21 is its length.
        if (content.startsWith("selected = \"selected\"")) {
            isThisTermSelected = true
            content = content.substring(21)
        }
        content = skipUntil(content, ">")
        var name = takeUntil(content, "<")
        // The raw name is measured before unescaping; the cursor then passes the "<" and the rest
        // of the closing option tag.
        content = content.substring(name.length + 1)
        name = unescapeXmlString(name)
        content = skipUntil(content, ">").trimStart()
        val termIdent = TermIdent(
            name = name,
            code = code
        )
        terms.add(termIdent)
        if (isThisTermSelected) selectedTerm = termIdent
    }

    return ParseAvailableTermsResult(true, terms, selectedTerm, content)
}

/**
 * Fills electives with the memberships listed under the heading "Факультативы, в которых я
 * состою". Returns false for the demo cookie, request failures and pages without that section. The
 * existing list is cleared only after the section has been found, so on those failures it keeps
 * its previous contents.
 */
fun loadAndParseElectivesList(electives: Electives, cookies: String): Boolean {
    if (cookies == DEMO_COOKIE) return false

    val connection = URL("https://edu.tatar.ru/user/subscriptions/facultatives").openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
        doInput = true
    }

    setBrowserHeaders(connection)

    connection.setRequestProperty("Cookie", cookies)

    try {
        connection.connect()
        val code = connection.responseCode
        if (code != 200) return false
    } catch (e: Exception) {
        return false
    }

    try {
        val timeParsingFacultatives = System.currentTimeMillis()

        var content =
            connection.inputStream.bufferedReader().readText()

        content = skipUntil(content, "Факультативы, в которых я состою")
        content = skipUntil(content, "ul>")

        if (content.isBlank()) return false

        var authorLink = ""
        var facultativeName = ""

        // From here the list is rebuilt; if an exception occurs later, only the entries added so
        // far remain.
        electives.electives.clear()

        while (true) {
            content = content.trimStart()

            if (!content.startsWith("<li>")) break

            // authorLink holds the item's href and facultativeName its anchor text. The other
            // three Elective fields are left empty for loadAndParseElective to fill.
            content = skipUntil(content, "href=\"")
            authorLink = takeUntil(content, "\"")
            content = skipUntil(content, ">")
            facultativeName = takeUntil(content, "</a>")
            content = skipUntil(content, "</li>")

            electives.electives.add(
                Elective(facultativeName, authorLink, "", "", "")
            )
        }

        println("Parse electives took ${System.currentTimeMillis() - timeParsingFacultatives} ms")

        return true
    } catch (e: Exception) {
        return false
    }
}

/**
 * Loads an elective's own page and fills its name, author, leave link, attached files and
 * description in place. The link is opened as given and cast to HttpsURLConnection, so it has to
 * be an absolute https address. Returns false for the demo cookie, request failures or when the
 * title marker is missing.
 */
fun loadAndParseElective(elective: Elective, cookies: String): Boolean {
    if (cookies == DEMO_COOKIE) return false

    val connection =
        URL(elective.link).openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
        doInput = true
    }

    setBrowserHeaders(connection)

    connection.setRequestProperty("Cookie", cookies)

    try {
        connection.connect()
        val code = connection.responseCode
        if (code != 200) return false
    } catch (e: Exception) {
        return false
    }

    try {
        val timeLoadingElective = System.currentTimeMillis()
        var content =
            connection.inputStream.bufferedReader().readText()

        content = skipUntil(content, "community_title")

        // The name sits between this marker and "&raquo;</strong"; when the marker is absent,
        // nothing in elective is changed.
        content = skipUntil(content, "strong>Факультатив &laquo;")

        if (content.isBlank()) return false

        // Files are cleared only after the page is known to be an elective page. Fields assigned
        // below stay set even if a later step throws and false is returned.
        elective.descriptionFiles.clear()
        var name = takeUntil(content, "&raquo;</strong", false)
        name = unescapeXmlString(name)
        // The author is the raw text after "<p>Автор:" up to "</p", kept without unescaping or
        // trimming.
        content = skipUntil(content, "<p>Автор:")
        var author = takeUntil(content, "</p", false)
        // The leave link is the first href after the first closing anchor that follows the author.
        content = skipUntil(content, "</a>")
        content = skipUntil(content, "a href=\"")
        var leaveLink = takeUntil(content, "\"", false)
        // Two div closings end the header block; an attachment list may follow directly.
        content = skipUntil(content, "</div")
        content = skipUntil(content, "</div>")
        content = content.trimStart()
        elective.name = name
        elective.author = author
        elective.leaveLink = leaveLink
        if (content.startsWith("<div class=\"attached_files\">")) {
            content = skipUntil(content, "class=\"modernList\">")
            // Each item's href is relative and gets the site origin prepended. The size is the
            // text after "Размер:" up to the next tag, and the loop stops when the remaining text
            // begins with "/ul>".
            while (true) {
                content = content.trimStart()
                if (content.startsWith("/ul>")) {
                    content = content.substring(4)
                    break
                }
                content = skipUntil(content, "href=\"")
                val link = "https://edu.tatar.ru" + takeUntil(content, "\"")
                content = skipUntil(content, ">")
                val fileName = takeUntil(content, "</a")
                content = skipUntil(content, "Размер:")
                val size = takeUntil(content.trimStart(), "<").trimEnd()
                content = skipUntil(content, "<")
                elective.descriptionFiles.add(
                    AttachedFile(
                        name = fileName,
                        link = link,
                        size = size
                    )
                )
            }
        }
        // The description is everything from here up to the discussion heading, or to the end of
        // the page when the heading is missing. It is converted from HTML to plain text and
        // trimmed.
        content = takeUntil(
            content,
            "<h2>Обсуждение темы факультатива",
            false
        )

        content = HtmlCompat.fromHtml(
            content, HtmlCompat.FROM_HTML_MODE_COMPACT
        ).toString().trim()
        elective.description = content
        println("Parsing elective ${elective.name} took ${System.currentTimeMillis() - timeLoadingElective} ms")
    } catch (e: Exception) {
        return false
    }

    return true
}

/**
 * Loads one page of an elective's discussion, with page appended to the link as ?page=N. Returns
 * (true, comments) on success, and (false, empty list) for the demo cookie, request failures and
 * parse errors.
 */
fun loadAndParseComments(elective: Elective, page: Int, cookies: String): Pair<Boolean, MutableList<ElectiveComment>> {
    if (cookies == DEMO_COOKIE) return Pair(false, mutableListOf())

    val connection =
        URL(elective.link + "?page=" + page).openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = defaultTimeout
        readTimeout = defaultTimeout
        doInput = true
    }

    setBrowserHeaders(connection)

    connection.setRequestProperty("Cookie", cookies)

    try {
        connection.connect()
        val code = connection.responseCode
        if (code != 200) return Pair(false, mutableListOf())
    } catch (e: Exception) {
        return Pair(false, mutableListOf())
    }

    try {
        val timeLoadingComments = System.currentTimeMillis()
        var content =
            connection.inputStream.bufferedReader().readText()
        // The full page is kept because the cursor gets consumed; it is searched again when no
        // comments block exists.
        val pageHtml = content

        val result = mutableListOf<ElectiveComment>()

        content = skipUntil(content, "class=\"comments\">")

        // A page with no comments block counts as success with an empty list only if it contains
        // "Нет комментариев"; otherwise it is a parse failure.
        if (content.isBlank()) {
            if (skipUntil(pageHtml, "Нет комментариев").isBlank()) return Pair(false, mutableListOf())
            return Pair(true, result)
        }

        while (true) {
            content = content.trimStart()

            // Each comment begins with a div that has a class attribute, and anything else ends
            // the list. The author is the strong text, the date is the span with class date, and
            // the body is the div whose id starts with comment, converted from HTML to text
            // without trimming.
            if (content.startsWith("<div class=")) {
                content = skipUntil(content, "<strong>")
                val userName = takeUntil(content, "</strong>", false)
                content = skipUntil(content, "class=\"date\">")
                val date = takeUntil(content, "</span", false)
                content = skipUntil(content, "id=\"comment")
                content = skipUntil(content, ">")
                val commentHtml = takeUntil(content, "</div", false)
                val commentText =
                    HtmlCompat.fromHtml(
                        commentHtml, HtmlCompat.FROM_HTML_MODE_COMPACT
                    ).toString()
                // Advances by the raw HTML length, then past the closing tag of the body div.
                content = content.substring(commentHtml.length)
                content = skipUntil(content, "div>")
                content = content.trimStart()
                val comment = ElectiveComment(
                    author = userName, date = date, text = commentText
                )
                // Attachments are read as on the elective page: a relative href with the origin
                // prepended, the link text as the name, and the trimmed text after "Размер:" as
                // the size. The loop stops at "</ul", and the following "</div>" closes the
                // attachment block.
                if (content.startsWith("<div class=\"attached_files\"")) {
                    content = skipUntil(content, "modernList\">")
                    while (true) {
                        content = content.trimStart()
                        if (content.startsWith("</ul")) {
                            break
                        }
                        content = skipUntil(content, "href=\"")
                        val link = "https://edu.tatar.ru" + takeUntil(content, "\"")
                        content = skipUntil(content, ">")
                        val fileName = takeUntil(content, "<")
                        content = skipUntil(content, "</a>")
                        content = skipUntil(content, "Размер:")
                        val size = takeUntil(content, "<").trim()
                        content = skipUntil(content, "</li>")

                        comment.attachedFiles.add(
                            AttachedFile(
                                name = fileName,
                                link = link,
                                size = size
                            )
                        )
                    }
                    content = skipUntil(content, "</div>")
                }

                // Two more div closings end the comment's wrappers, so the next iteration starts
                // at the next comment.
                content = skipUntil(content, "</div>")
                content = skipUntil(content, "</div>")

                result.add(comment)
            } else break
        }

        return Pair(true, result)
    } catch (e: Exception) {
        return Pair(false, mutableListOf())
    }
}
