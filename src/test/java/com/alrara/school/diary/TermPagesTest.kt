package com.alrara.school.diary

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.alrara.school.diary.data.TermIdent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TermPagesTest {
    @get:Rule val storageSettles = StorageSettles()

    /**
     * Cleared after each test so that a changed or absent data file does not reach the next test.
     */
    @After
    fun restoreSite() {
        System.clearProperty("edu.data")
    }

    private val MainActivity.termPager: ViewPager2 get() = findViewById(R.id.diaryTermPager)

    /** Switches to the term pages (the toolbar's action) and waits for the page headed [head]. */
    private fun MainActivity.openTerms(vararg head: String): View {
        // Fires the menu action as a tap would, with no toolbar drawing needed.
        findViewById<Toolbar>(R.id.diaryToolbar).menu.performIdentifierAction(R.id.diaryMenuTerms, 0)
        return waitForTerm(*head)
    }

    /** The shown term page once its chip and summary marks read [head]. */
    private fun MainActivity.waitForTerm(vararg head: String): View {
        // Pages fill in after loading, so this waits on the leading texts instead of asserting at
        // once.
        waitUntil { termPager.page?.texts()?.take(head.size) == head.toList() }
        return termPager.page!!
    }

    private fun View.row(subject: String) = rows.first { it.texts()[0] == subject }

    /**
     * The fifth text of a row is the advice. It is null where a row has only four texts, as on the
     * year page.
     */
    private fun View.advice(subject: String) = row(subject).texts().getOrNull(4)

    private fun View.pullPage() = findViewById<SwipeRefreshLayout>(R.id.listPageScrollRefresh).pull()

    @Test
    fun termPagesLoadRefreshAndFail() {
        val data = siteData()
        // The site answers from the file named here, so editing that file changes its answers.
        System.setProperty("edu.data", data)
        val c = launchIvanov()
        val a = c.get()
        // "-" stands where the term has no final mark yet.
        var page = a.openTerms("3 четверть", "4.14", "-")
        assertEquals(View.GONE, a.dayPager.visibility)
        assertEquals(listOf("Математика", "4.50", "-", "5 4 5 4"), page.row("Математика").texts().take(4))
        // Page 0 is the first term and page 4 is the year.
        a.termPager.currentItem = 0
        page = a.waitForTerm("1 четверть", "4.08", "4.33")
        assertEquals(listOf("Русский язык", "3.75", "4", "4 3 4 4"), page.row("Русский язык").texts().take(4))
        // the year's page: a column per term, the year's mark last
        a.termPager.currentItem = 4
        page = a.waitForTerm("Год", "4.33", "5.0")
        assertEquals(listOf("Математика", "4.5", "5"), page.row("Математика").texts().take(3))

        // A new final mark for Физика that only shows after a refresh.
        File(data).appendText("\ntermmark | ivanov | 5 | Физика | | 4\n")
        page.pullPage()
        page = a.waitForTerm("Год", "4.33", "4.5")
        assertEquals("4", page.row("Физика").texts()[2])

        // the site is down: an error snackbar, the page keeps its marks
        System.setProperty("edu.data", "no-such-file")
        // A path to no file makes the site's requests fail.
        page.pullPage()
        waitUntil { a.snackbar() != null }
        assertEquals("Ошибка", a.snackbar())
        // A failed refresh leaves the marks already shown.
        assertEquals("4.5", a.termPager.page!!.texts()[2])
        c.pause().stop().destroy()
    }

    @Test
    fun changedTermListRebuildsPages() {
        val c = launchIvanov(termIdents = listOf(TermIdent("1 полугодие", "1"), TermIdent("2 полугодие", "2")))
        val a = c.get()
        a.openTerms("1 полугодие", "4.08", "4.33")
        // the session has expired meanwhile: the term list loads with the new login's
        diaryStorage.users[0].cookies = "DNSID=expired"
        // The expired session forces a new login, and that login's term list has quarters, not
        // halves.
        diaryStorage.updateTermList(diaryStorage.users[0])
        a.waitForTerm("1 четверть", "4.08", "4.33")
        a.termPager.currentItem = 4
        a.waitForTerm("Год", "4.33", "5.0")
        // pages bound again to other terms answer only their own term's results
        for (i in listOf(0, 1, 2, 3, 4, 1, 3, 0, 4)) {
            // Moving back and forth rebinds page views to other terms.
            a.termPager.currentItem = i
            waitUntil { a.termPager.page != null }
        }
        val user = diaryStorage.users[0]
        // Sends each non-year term's result to every callback. The shown year page must ignore
        // them. A copy is iterated, so callbacks that change the list don't break the loop.
        for (term in user.year.terms.dropLast(1)) diaryStorage.updateTermResultCallbacks.toList().forEach { it(DiaryStorage.UpdateTermResult(term, user, true)) }
        assertEquals(listOf("Год", "4.33", "5.0"), a.termPager.page!!.texts().take(3))
        c.pause().stop().destroy()
    }

    private fun MainActivity.adviceDialog(page: View, subject: String): AlertDialog {
        page.row(subject).performClick()
        // The dialog appears after the main looper runs the click.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.answer(text: String?, button: Int) {
        // Null leaves the field as it is.
        text?.let { findViewById<EditText>(android.R.id.edit)!!.setText(it) }
        getButton(button).performClick()
        waitUntil { !isShowing } // the button's listener has run
    }

    @Test
    fun markAdviceAndCustomTarget() {
        var c = launchIvanov()
        var a = c.get()
        var page = a.openTerms("3 четверть", "4.14", "-")
        // The marks 5 4 5 4 average exactly 4.50, so the target is already reached.
        assertEquals(">= 4.50", page.advice("Математика"))
        assertEquals("5 x 4 до 4.50", page.advice("Русский язык"))
        assertEquals("5 x 1 до 4.50", page.advice("Физика"))

        a.adviceDialog(page, "Русский язык").answer("4", DialogInterface.BUTTON_POSITIVE)
        // With an average below 4, fours only approach 4.00, hence ∞.
        waitUntil { page.advice("Русский язык") == "4 x ∞ или 5 x 1 до 4.00" }
        // The target is saved to the user's file in the background.
        waitUntil { readUserFromFile(a.openFileInput("ivanov.user").bufferedReader())?.markAdviceCustomMarks == mapOf("Русский язык" to 4.0) }
        // a non-numeric target changes nothing
        a.adviceDialog(page, "Физика").answer("abc", DialogInterface.BUTTON_POSITIVE)
        assertEquals("5 x 1 до 4.50", page.advice("Физика"))
        assertEquals(mapOf("Русский язык" to 4.0), diaryStorage.users[0].markAdviceCustomMarks)
        // the dialog shows the target; reset goes back to the bands
        val dialog = a.adviceDialog(page, "Русский язык")
        // The dialog opens with the current custom target.
        assertEquals("4.0", dialog.findViewById<TextView>(android.R.id.edit)!!.text.toString())
        dialog.answer(null, DialogInterface.BUTTON_NEUTRAL)
        waitUntil { page.advice("Русский язык") == "5 x 4 до 4.50" }
        // none for the year
        a.termPager.currentItem = 4
        page = a.waitForTerm("Год", "4.33", "5.0")
        // Year rows have four texts, with no advice column.
        assertTrue(page.rows.all { it.texts().size == 4 })
        c.pause().stop().destroy()

        prefs.edit { putString("mark_advice_threshold", "*.7") }
        c = launch()
        a = c.get()
        page = a.openTerms("3 четверть", "4.14", "-")
        // 18 from four marks needs three fives: (18 + 15) / 7 = 4.71, while two give 28 / 6 =
        // 4.67.
        assertEquals("5 x 3 до 4.70", page.advice("Математика"))
        assertEquals("4 x 2 или 5 x 1 до 3.70", page.advice("Русский язык"))
        c.pause().stop().destroy()

        prefs.edit { putBoolean("do_not_give_mark_advices", true) }
        c = launch()
        a = c.get()
        page = a.openTerms("3 четверть", "4.14", "-")
        // With advice turned off, no row has a fifth text.
        assertTrue(page.rows.all { it.texts().size == 4 })
        val last = ShadowDialog.getLatestDialog()
        page.row("Физика").performClick()
        waitUntil { true } // idles the main looper
        // A tap opens no new dialog when advice is off.
        assertSame(last, ShadowDialog.getLatestDialog())
        c.pause().stop().destroy()
    }
}
