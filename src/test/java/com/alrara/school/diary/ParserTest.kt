package com.alrara.school.diary

import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Elective
import com.alrara.school.diary.data.Electives
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.repository.parser.parseSmallDiary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Calendar

/** The site's pages, made by the stand-in from a data file written here. */
@RunWith(RobolectricTestRunner::class)
class ParserTest {
    /**
     * Read once when the test object is made, so restore() can put the property back as found.
     */
    private val saved = System.getProperty("edu.data")
    private lateinit var cookies: String

    /**
     * Each call replaces the whole data file; its first line always defines account u/p, so
     * logging in still works after any reset.
     */
    private fun data(vararg lines: String) {
        val file = File.createTempFile("edu-data", ".txt").apply { deleteOnExit() }
        file.writeText((listOf("account | u | p | Ученик | yes") + lines).joinToString("\n"))
        System.setProperty("edu.data", file.path)
    }

    @Before
    fun signIn() {
        // The host must be up before logIn. data() with no rows gives the account and nothing
        // else.
        startHost()
        data()
        // The session cookies are reused by every load below.
        cookies = logIn("u", "p").cookies
    }

    @After
    fun restore() {
        if (saved == null) System.clearProperty("edu.data") else System.setProperty("edu.data", saved)
    }

    @Test
    fun dayPageLessonsAndMarks() {
        // the stand-in writes a mark's value as it is, so one value carries a second mark with an unquoted title
        data(
            "lesson | 1234567 | 8:00 | 8:40 | Математика", "lesson | 1234567 | 8:50 | 9:30 | Физика",
            "homework | today | Математика | № 245", "note | u | today | Физика | Нет тетради",
            "mark | u | today | Математика | 5 | Кузнецова Е. В. - Ответ \"у доски\"",
            "mark | u | today | Математика | 4</div></td><td title=Кузнецова Е. В. - Тест><div>3 | Кузнецова Е. В. - Диктант",
        )
        val day = loadAndParseDay(Date.current(), cookies)
        assertTrue(day.success)
        val (maths, physics) = day.newSubjects!!
        assertEquals("8:00 8:40 Математика № 245", "${maths.startTime} ${maths.endTime} ${maths.name} ${maths.homework}")
        // Marks come out in page order. The unquoted title still parses, and the mark it carries
        // follows the one it was written into.
        assertEquals(
            listOf("5 Кузнецова Е. В. - Ответ \"у доски\"", "4 Кузнецова Е. В. - Диктант", "3 Кузнецова Е. В. - Тест"),
            maths.marks.map { "${it.value} ${it.description}" })
        assertEquals("Физика Нет тетради", "${physics.name} ${physics.commentary}")
        assertTrue(physics.marks.isEmpty())
        // an expired session gets the logon page, which has no lessons table
        val noTable = loadAndParseDay(Date.current(), "DNSID=expired")
        assertEquals(false to "Не удалось разобрать страницу с днем.", noTable.success to noTable.errorString)
    }

    @Test
    fun termPagesOfBothLayouts() {
        // A term name containing '&' comes back exactly as written.
        val terms = arrayOf("term | 1 | 1 четверть & | current", "term | 2 | 2 четверть", "term | 5 | Год")
        data(
            *terms, "termmark | u | 1 | Математика | 5 4 5 | 5", "termmark | u | 1 | Физика | 3 4 | ",
            "termmark | u | 2 | Математика | 4 | 4", "termmark | u | 5 | Математика | | 5",
        )
        val list = loadAndParseTermsInDefaultTermPage(cookies)
        assertEquals(listOf("1 четверть &", "2 четверть", "Год"), list.termIdents!!.map { it.name })
        // The default is the term marked current, named as the list shows it.
        assertEquals(TermIdent("1 четверть &", "1"), list.defaultTermIdent)

        // This name differs from the listed one, yet the load still returns term 1's subjects.
        val term = loadAndParseTerm(TermIdent("1 четверть", "1"), cookies).newTerm!!
        assertEquals(
            listOf("Математика [5, 4, 5] 4.67 5", "Физика [3, 4] 3.50 -"),
            term.subjects.map { "${it.subject} ${it.marks} ${it.avgMark} ${it.finalMark}" })
        assertEquals("4.20 5.00", "${term.summaryAvgMark} ${term.summaryFinalAvgMark}")

        val year = loadAndParseTerm(TermIdent("Год", "5"), cookies).newTerm!!
        assertEquals(
            listOf("Математика [5, 4] 4.5 5", "Физика [, ] - "),
            year.subjects.map { "${it.subject} ${it.marks} ${it.avgMark.ifEmpty { "-" }} ${it.finalMark}" })
        assertEquals("4.5 5.0", "${year.summaryAvgMark} ${year.summaryFinalAvgMark}")

        // no term marked current; the stand-in writes a final mark as it is, so one ends the table before the totals row
        data(*terms.map { it.removeSuffix(" | current") }.toTypedArray(), "termmark | u | 2 | Математика | 4 5 | 4</td></tr></tbody>")
        // With no term marked current there is no default.
        assertNull(loadAndParseTermsInDefaultTermPage(cookies).defaultTermIdent)
        val noTotals = loadAndParseTerm(TermIdent("2 четверть", "2"), cookies).newTerm!!
        assertEquals(listOf("Математика [4, 5] 4.50 4"), noTotals.subjects.map { "${it.subject} ${it.marks} ${it.avgMark} ${it.finalMark}" })
        // Without a totals row both summaries read "-".
        assertEquals("- -", "${noTotals.summaryAvgMark} ${noTotals.summaryFinalAvgMark}")
        // a totals row whose first cell spans columns
        data(*terms, "termmark | u | 2 | Математика | 4 5 | 4</td></tr><tr><td colspan=\"2\">Итого</td><td>4.50</td><td></td><td></td><td></td><td>4.00</td></tr></tbody>")
        val spanned = loadAndParseTerm(TermIdent("2 четверть", "2"), cookies).newTerm!!
        assertEquals(listOf("Математика"), spanned.subjects.map { it.subject })
        assertEquals("4.50 4.00", "${spanned.summaryAvgMark} ${spanned.summaryFinalAvgMark}")
    }

    @Test
    fun electivesPagesAndComments() {
        data(
            "elective | 1 | Робототехника | Сидоров А. В. | <p>Собираем роботов.</p>", "elective | 2 | Шахматы | Павлов И. Н. | <p>Дебюты</p>",
            "member | u | 1", "member | u | 2",
            "reply | 1 | Сидоров А. В. | 02.09.2024 10:00 | План <b>во вложении</b>", "reply | 1 | Петров И. | 03.09.2024 18:12 | Спасибо",
            "file | 1 | 0 | План.pdf | 120 КБ", "file | 1 | 0 | Детали.xlsx | 15 КБ", "file | 1 | 1 | План.docx | 48 КБ",
        )
        val electives = Electives(mutableListOf(Elective("Старый", "", "", "", "")))
        // The list entry absent from the site is dropped, because the load replaces the whole
        // list.
        assertTrue(loadAndParseElectivesList(electives, cookies))
        assertEquals(
            listOf("Робототехника https://edu.tatar.ru/facultative/1", "Шахматы https://edu.tatar.ru/facultative/2"),
            electives.electives.map { "${it.name} ${it.link}" })

        val (robots, chess) = electives.electives
        assertTrue(loadAndParseElective(robots, cookies))
        // The leave link stays relative, while the other links come back absolute.
        assertEquals("Робототехника Сидоров А. В. /facultative/1/leave Собираем роботов.",
            "${robots.name} ${robots.author} ${robots.leaveLink} ${robots.description}")
        // Only section-0 files belong to the description. File links are numbered across both
        // sections, so the section-1 file is file/3.
        assertEquals(
            listOf("План.pdf https://edu.tatar.ru/facultative/1/file/1 120 КБ", "Детали.xlsx https://edu.tatar.ru/facultative/1/file/2 15 КБ"),
            robots.descriptionFiles.map { "${it.name} ${it.link} ${it.size}" })
        assertTrue(loadAndParseElective(chess, cookies))
        assertEquals("Дебюты 0", "${chess.description} ${chess.descriptionFiles.size}")

        val (ok, comments) = loadAndParseComments(robots, 1, cookies)
        assertTrue(ok)
        assertEquals(
            listOf("Сидоров А. В. 02.09.2024 10:00 План во вложении [План.docx https://edu.tatar.ru/facultative/1/file/3 48 КБ]",
                "Петров И. 03.09.2024 18:12 Спасибо []"),
            comments.map { c -> "${c.author} ${c.date} ${c.text} ${c.attachedFiles.map { "${it.name} ${it.link} ${it.size}" }}" })
        // A page with no comments still counts as loaded.
        assertEquals(true to 0, loadAndParseComments(robots, 2, cookies).let { it.first to it.second.size })
        // a page with neither comments nor "Нет комментариев"
        assertFalse(loadAndParseComments(Elective("", "https://edu.tatar.ru/user/anketa", "", "", ""), 1, cookies).first)
    }
}

class SmallDiaryParserTest {
    /**
     * Each day has eight lesson slots, eight tasks and eight marks; only the first of each is ever
     * filled.
     */
    private fun day(date: Int, subject: String = "", homework: String = "", mark: String = "") =
        "<day date=\"$date\">\n<class>$subject</class>\n" + "<class></class>\n".repeat(7) +
            "<tasks>\n<task>$homework</task>\n" + "<task></task>\n".repeat(7) +
            "</tasks>\n<marks>\n<mark>$mark</mark>\n" + "<mark></mark>\n".repeat(7) + "</marks>\n</day>\n"

    private fun diary(vararg pages: Pair<String, String>) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><diary>\n" +
        pages.joinToString("") { "<page month=\"${it.first}\">\n${it.second}</page>\n" } + "</diary>\n"

    // the first page's month decides the year: a month later than the current one is last year's
    private fun yearOf(month: Int) = Calendar.getInstance().let { it.get(Calendar.YEAR) - if (it.get(Calendar.MONTH) + 1 < month) 1 else 0 }

    @Test
    fun daysAcrossMonthAndYearEnds() {
        val y = yearOf(11)
        val first = parseSmallDiary(diary(
            "Ноябрь" to day(30, "Математика", "№ 1 &amp; 2", "5 4") + day(1, "Физика"),
            "Декабрь" to day(31), "Январь" to day(31) + day(1),
        ))!!
        assertEquals(listOf("30_11_$y", "1_12_$y", "31_12_$y", "31_1_${y + 1}", "1_2_${y + 1}"), first.days.map { it.date.toString() })
        val lesson = first.days[0].subjects.single()
        // &amp; in the homework comes back as &.
        assertEquals("Математика № 1 & 2 5 4", "${lesson.name} ${lesson.homework} ${lesson.marks}")
        // Empty slots give no subjects.
        assertTrue(first.days[2].subjects.isEmpty())

        val z = yearOf(12)
        // Here the 1 on the December page already moves into January, so the January page's 2
        // stays in January of z+1.
        val second = parseSmallDiary(diary("Декабрь" to day(31) + day(1), "Январь" to day(2)))!!
        assertEquals(listOf("31_12_$z", "1_1_${z + 1}", "2_1_${z + 1}"), second.days.map { it.date.toString() })
    }
}
