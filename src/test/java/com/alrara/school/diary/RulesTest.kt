package com.alrara.school.diary

import android.view.ContextThemeWrapper
import androidx.core.content.edit
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.adapter.calculateAdviceString
import com.alrara.school.diary.ui.adapter.cutTeachersName
import com.alrara.school.diary.ui.adapter.howManyMarksRequiredForMark
import com.alrara.school.diary.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class RulesTest {
    private fun lesson(name: String, vararg marks: Pair<String, String>) =
        Subject("8:00", "8:40", ArrayList(marks.map { Subject.Mark(it.first, it.second) }), "", name, "")

    @Test
    fun dayChangeReportsNewAndChangedMarksOfSameLessons() {
        val date = Date(3, 3, 2024)
        // Only lessons present in both lists are compared, and a lost mark is not reported: Химия
        // and История do not appear.
        val old = listOf(lesson("Математика", "5" to "a"), lesson("Физика", "4" to "b"), lesson("Химия", "5" to "c"), lesson("Биология"))
        val new = listOf(lesson("Математика", "5" to "a", "4" to "d"), lesson("Физика", "3" to "b"), lesson("Химия"), lesson("История", "2" to "e"))
        val change = generateDayChange(date, old, new)!!
        assertEquals(date, change.date)
        assertEquals(listOf("Математика", "Физика"), change.subjectChanges.map { it.name })
        val (added, changed) = change.subjectChanges.map { it.markChanges.single() }
        assertNull(added.oldMark)
        assertEquals("4 d", added.newMark.let { "${it.value} ${it.description}" })
        assertEquals("4 3", "${changed.oldMark!!.value} ${changed.newMark.value}")
        // Identical lists give null rather than an empty change.
        assertNull(generateDayChange(date, old, old))
    }

    @Test
    fun marksRequiredStopAtTheCap() {
        // With 5s: (3+3+5+5)/4 = 4.0 needs two. [5, 4] is already at 4.5, so zero. With 3s, [2]
        // never reaches 4.6, so the count stops at the 200 cap.
        assertEquals(2, howManyMarksRequiredForMark(listOf(3, 3), 4.0, 5))
        assertEquals(0, howManyMarksRequiredForMark(listOf(5, 4), 4.5, 5))
        assertEquals(200, howManyMarksRequiredForMark(listOf(2), 4.6, 3))
    }

    @Test
    fun teachersNameIsCutBeforeTheDash() {
        // The cut happens only where a dash is followed by a space, and the text after the dash is
        // kept, leading space included.
        assertEquals(" Диктант", cutTeachersName("Смирнова Ольга Петровна - Диктант"))
        assertEquals("Смирнова О. -Диктант", cutTeachersName("Смирнова О. -Диктант"))
        assertEquals("Ответ у доски", cutTeachersName("Ответ у доски"))
        assertEquals("Работа-1", cutTeachersName("Работа-1"))
    }

    @Test
    fun datesParseCompareAndCrossMonthAndYearEnds() {
        val d = Date("31_12_2020")
        assertEquals(listOf(31, 12, 2020), listOf(d.day, d.month, d.year))
        // A date string needs all three parts.
        assertTrue(runCatching { Date("31_12") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(Date(1, 1, 2021), d + 1)
        // 2020 is a leap year, so the day before 1 March is 29 February.
        assertEquals(Date(29, 2, 2020), Date(1, 3, 2020).minus(1))
        assertEquals(Date(1, 2, 2021), Date(31, 1, 2021) + 1)
        assertEquals(d, Date(d.toString()))
        assertTrue(d < Date(1, 1, 2021) && Date(1, 2, 2021) > Date(31, 1, 2021) && Date(2, 1, 2021) > Date(1, 1, 2021))
        assertEquals(0, d.compareTo(Date(31, 12, 2020)))
        // beforeOrToday is true for an equal date.
        assertTrue(d beforeOrToday Date(31, 12, 2020))
    }

    @Test
    fun diaryKeepsDaysInDateOrder() {
        val diary = Diary(ArrayList())
        val jan10 = diary.getOrCreateDay(Date(10, 1, 2021))
        diary.getOrCreateDay(Date(20, 1, 2021))
        diary.getOrCreateDay(Date(5, 1, 2021))
        diary.getOrCreateDay(Date(31, 12, 2020))
        // Asking again for an existing date returns the same day object, and days stay sorted
        // whatever order they were created in.
        assertSame(jan10, diary.getOrCreateDay(Date(10, 1, 2021)))
        assertEquals(listOf("31_12_2020", "5_1_2021", "10_1_2021", "20_1_2021"), diary.days.map { it.date.toString() })
    }
}

@RunWith(RobolectricTestRunner::class)
class MarkAdviceTest {
    @Test
    fun adviceByThresholdBandsAndCustomTarget() {
        // the app's screens pass a themed context: the advice colours the numbers with its accent
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_LightOrange)
        val user = User("Иванов", "ivanov", "ivanov123", "", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        fun advice(vararg marks: String) =
            calculateAdviceString(context, user, TermSubject("Математика", "-", "-", marks.toMutableList())).toString()
        // The target is the next band above the average: 2.0 aims at 2.50, where 3 x 2 gives
        // (4+6)/4 = 2.5 and 4 x 1 gives 8/3 = 2.67. With [3, 4], the average 3.5 already meets
        // 3.50, so the aim is 4.50 and only 5s get there: (7+20)/6 = 4.5.
        assertEquals("3 x 2 или 4 x 1 до 2.50", advice("2", "2"))
        assertEquals("4 x 1 или 5 x 1 до 3.50", advice("3"))
        assertEquals("5 x 4 до 4.50", advice("3", "4"))
        assertEquals(">= 4.50", advice("5", "4", "5"))
        // A non-numeric mark gives no advice.
        assertEquals("", advice("5", "Н"))
        getPrefs().edit { putString("mark_advice_threshold", "*.6") }
        // A threshold of *.6 moves the band to 3.60: 4 x 1 gives 11/3 = 3.67.
        assertEquals("4 x 1 или 5 x 1 до 3.60", advice("3", "4"))
        user.markAdviceCustomMarks["Математика"] = 4.0
        // 4s only approach 4.0 from [3] and never reach it, hence ∞; a single 5 gives 8/2 = 4.0.
        assertEquals("4 x ∞ или 5 x 1 до 4.00", advice("3"))
        user.markAdviceCustomMarks["Математика"] = 4.5
        assertEquals("5 x 2 до 4.50", advice("4", "4"))
        user.markAdviceCustomMarks["Математика"] = 3.0
        assertEquals(">= 3.00", advice("3"))
    }
}
