package com.alrara.school.diary

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.user.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/** The site's data as a copy with [extra] rows added; the stand-in reads it while edu.data names it. */
fun siteData(vararg extra: String): String = File.createTempFile("edu-data", ".txt")
    .apply { deleteOnExit(); writeText(File("stubs/site/edu-data.txt").readText() + extra.joinToString("\n", "\n")) }.path

/**
 * ivanov saved as the login screen saves a user (logIn, the site's term list), with other
 * [cookies], [password] or [termIdents] if given; then MainActivity.
 */
fun launchIvanov(password: String = "ivanov123", cookies: String? = null, termIdents: List<TermIdent>? = null): ActivityController<MainActivity> {
    startHost()
    val login = logIn("ivanov", "ivanov123")
    val found = loadAndParseTermsInDefaultTermPage(login.cookies)
    // Every term starts empty; only its TermIdent comes from the site list or from termIdents.
    val terms = (termIdents ?: found.termIdents!!).mapTo(ArrayList()) { Term(it, ArrayList(), "", "", 0L) }
    val user = User(login.name, "ivanov", password, cookies ?: login.cookies, false, Diary(ArrayList()), Year(found.defaultTermIdent, terms))
    globalContext.openFileOutput("ivanov.user", 0).bufferedWriter().use { saveUserToFile(user, it) }
    diaryStorage.readFromDisk()
    return launch()
}

val MainActivity.dayPager: ViewPager2 get() = findViewById(R.id.diaryDayPager)

/** The page a pager shows. */
val ViewPager2.page: View? get() = (getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(currentItem)?.itemView

/** The page's rows: the lessons of a day page, the subjects of a term page. */
val View.rows: List<View> get() = findViewById<RecyclerView>(R.id.listPageRecyclerView).children.toList()

/** Texts of the shown text views under this view. */
fun View.texts(): List<String> = when {
    // Hidden views add nothing, so rows hidden by a setting drop out of the list.
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    // Children are walked depth-first in child order, so the texts follow the layout order.
    this is ViewGroup -> children.flatMap { it.texts() }.toList()
    else -> emptyList()
}

fun MainActivity.snackbar(): String? =
    findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

@RunWith(RobolectricTestRunner::class)
class DayPagesTest {
    @get:Rule val storageSettles = StorageSettles()

    val weekdays = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")

    @After
    fun restoreSite() {
        // Clearing this lets the next test read the site's default data.
        System.clearProperty("edu.data")
    }

    private fun MainActivity.waitForDay(text: String): View {
        // The day loads off the main looper, so the test waits for a row holding the text.
        waitUntil { dayPager.page?.rows?.any { text in it.texts() } == true }
        return dayPager.page!!
    }

    @Test
    fun todayLoadsLessonsMarksCompactAndAfterExpiredSession() {
        System.setProperty("edu.data", siteData("homework | today | Русский язык | <a href=\"https://example.org/rule\">правило</a>"))
        var c = launchIvanov(cookies = "DNSID=expired")
        var page = c.get().waitForDay("Не принёс тетрадь")
        // With the default settings, marks show their type without the teacher's name.
        assertEquals(listOf("1)", "Математика", "8:00 - 8:40", "№ 245, 247 (стр. 61)", "Не принёс тетрадь", "5", " Домашняя работа", "4", " Устный ответ"), page.rows[0].texts())
        // The added homework row follows the existing text after a line break, and its <a> stays a
        // link, as checked next.
        assertEquals(listOf("2)", "Русский язык", "8:50 - 9:30", "Упр. 110, выучить правило\nправило"), page.rows[1].texts())
        val homework = page.rows[1].findViewById<TextView>(R.id.diaryDaySubjectHomework).text as Spanned
        assertEquals("https://example.org/rule", homework.getSpans(0, homework.length, URLSpan::class.java).single().url)
        assertTrue(diaryStorage.users[0].cookies.startsWith("DNSID=ivanov-"))
        c.pause().stop().destroy()

        // the same user again, today's page already loaded
        prefs.edit { putBoolean("hide_teachers_name_in_day_subject", false) }
        c = launch()
        page = c.get().waitForDay("Не принёс тетрадь")
        assertTrue(page.rows[0].texts().containsAll(listOf("Кузнецова Елена Викторовна - Домашняя работа", "Кузнецова Елена Викторовна - Устный ответ")))
        c.pause().stop().destroy()

        prefs.edit { putBoolean("compact_day_mode", true) }
        c = launch()
        page = c.get().waitForDay("Не принёс тетрадь")
        // Compact mode drops the number and time and joins the marks with " / ".
        assertEquals(listOf("Математика", "№ 245, 247 (стр. 61)", "Не принёс тетрадь", "5 / 4"), page.rows[0].texts())
        c.pause().stop().destroy()
    }

    @Test
    fun loadErrorShowsSnackbarUnlessHidden() {
        // The session is expired and the saved password is wrong, so logging in again fails;
        // launchIvanov itself logged in with the right password.
        var c = launchIvanov(password = "changed", cookies = "DNSID=expired")
        waitUntil { c.get().snackbar() != null }
        assertEquals("Неверный пароль или логин", c.get().snackbar())
        c.pause().stop().destroy()

        prefs.edit { putBoolean("hide_load_errors", true) }
        c = launch()
        // the spinner stops in the same main-thread task that shows a result
        val refresh = c.get().dayPager.page!!.findViewById<SwipeRefreshLayout>(R.id.listPageScrollRefresh)
        waitUntil { !refresh.isRefreshing }
        assertNull(c.get().snackbar())
        c.pause().stop().destroy()
    }

    @Test
    fun dayChipPicksDate() {
        val c = launchIvanov()
        val a = c.get()
        var shown = LocalDate.now()
        // One date 3 days back and one 40 days ahead, so the chip is tested across a month
        // boundary.
        for (date in listOf(shown.minusDays(3), shown.plusDays(40))) {
            a.dayPager.page!!.findViewById<View>(R.id.dayChip).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // the picker opens at the page's date
            picker.datePicker.run { assertEquals(shown, LocalDate.of(year, month + 1, dayOfMonth)) }
            picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { a.dayPager.page != null } // idles the main looper: the picker runs its listener
            val chip = a.dayPager.page!!.findViewById<TextView>(R.id.dayChip).text.toString()
            // The chip uses unpadded d.M.yyyy plus the weekday. Runs of whitespace, line breaks
            // included, are folded to one space first.
            assertEquals("${date.dayOfMonth}.${date.monthValue}.${date.year} ${weekdays[date.dayOfWeek.value - 1]}", chip.replace(Regex("\\s+"), " "))
            shown = date
        }
        // a page bound again to another day keeps one divider decoration
        repeat(6) {
            // Six moves forward rebind recycled pages to new days.
            a.dayPager.currentItem += 1
            waitUntil { a.dayPager.page != null }
            assertEquals(1, a.dayPager.page!!.findViewById<RecyclerView>(R.id.listPageRecyclerView).itemDecorationCount)
        }
        c.pause().stop().destroy()
    }

    @Test
    fun shareChipSendsHomework() {
        val c = launchIvanov()
        val a = c.get()
        val today = LocalDate.now()
        for ((date, homework) in listOf(
            today to "1) Математика: № 245, 247 (стр. 61)\n2) Русский язык: Упр. 110, выучить правило\n",
            today.plusDays(1) to "1) Математика: № 250\n2) Русский язык: Сочинение «Моя семья»\n"
        )) {
            // Position Int.MAX_VALUE / 2 is today and each step is one day, so tomorrow is
            // Int.MAX_VALUE / 2 + 1.
            a.dayPager.setCurrentItem(Int.MAX_VALUE / 2 + (date.toEpochDay() - today.toEpochDay()).toInt(), false)
            a.waitForDay("Математика").findViewById<View>(R.id.shareChip).performClick()
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The shared text sits in the chooser's wrapped intent, not in the chooser itself.
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.startsWith("${date.dayOfMonth}.${date.monthValue}.${date.year}, ${weekdays[date.dayOfWeek.value - 1]}:\n$homework"))
            // At least one line shows "-" where a subject has no homework.
            assertTrue(text, text.contains(": -"))
        }
        c.pause().stop().destroy()
    }
}
