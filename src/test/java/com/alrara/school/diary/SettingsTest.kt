package com.alrara.school.diary

import android.content.DialogInterface
import android.content.Intent
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getThemeColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val storageSettles = StorageSettles()

    private fun MainActivity.settings(): PreferenceFragmentCompat {
        showSettings()
        waitUntil { currentFragment?.view != null }
        return currentFragment as PreferenceFragmentCompat
    }

    /**
     * Scrolls first, because the list only has holders for rows on screen and a row far down has
     * nothing to click until then.
     */
    private fun PreferenceFragmentCompat.click(key: String) {
        val pos = (listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        listView.scrollToPosition(pos)
        waitUntil { listView.findViewHolderForAdapterPosition(pos) != null }
        listView.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    @Test
    fun settingsScreen() {
        val term = TermIdent("3 четверть", "3")
        val user = User("Иванов Пётр", "ivanov", "ivanov123", "", diary = Diary(ArrayList()),
            year = Year(term, arrayListOf(Term(term, mutableListOf(), "", "", 0L))))
        // Writes the account in the app's own file format, then reloads it so storage holds the
        // account before the activity starts.
        globalContext.openFileOutput("ivanov.user", 0).bufferedWriter().use { saveUserToFile(user, it) }
        diaryStorage.readFromDisk()
        val c = launch()
        val a = c.get()
        // today's day and, on the term page, the current term load and are saved
        a.findViewById<Toolbar>(R.id.diaryToolbar).menu.performIdentifierAction(R.id.diaryMenuTerms, 0)
        val saved = a.getFileStreamPath("ivanov.user")
        val ivanov = diaryStorage.users.single()
        // Waits for both loads to end and for the saved file to contain the data's homework; this
        // takes longer than the other waits, so the limit is raised.
        waitUntil(60) {
            ivanov.year.terms[0].subjects.isNotEmpty() && !ivanov.year.terms[0].isUpdating &&
                ivanov.diary.days.none { it.isUpdating.get() } && "Упр. 110" in saved.readText()
        }

        val f = a.settings()
        // Every key listed here must be present on the screen.
        listOf("notifications_enabled", "theme", "compact_day_mode", "hide_subject_number_and_date",
            "hide_teachers_name_in_day_subject", "hide_load_errors", "do_not_give_mark_advices",
            "mark_advice_threshold", "clear_data", "vk_group").forEach { assertNotNull(it, f.findPreference(it)) }

        val work = WorkManager.getInstance(a)
        // Turning notifications off cancels the unique update work, and turning them back on
        // enqueues it again.
        fun states() = work.getWorkInfosForUniqueWork("update_work").get().map { it.state }
        waitUntil { states() == listOf(WorkInfo.State.ENQUEUED) }
        f.click("notifications_enabled")
        waitUntil { states() == listOf(WorkInfo.State.CANCELLED) }
        assertFalse(prefs.getBoolean("notifications_enabled", true))
        f.click("notifications_enabled")
        waitUntil { states() == listOf(WorkInfo.State.ENQUEUED) }

        f.click("vk_group")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://vk.com/example_group", started.dataString)

        // Clearing data empties the loaded days and term subjects and rewrites the user file.
        f.click("clear_data")
        waitUntil { "Математика" !in saved.readText() }
        assertEquals(0, ivanov.diary.days.size)
        assertEquals(0, ivanov.year.terms[0].subjects.size)
        c.pause().stop().destroy()
    }

    @Test
    fun themeChoice() {
        val c = launch()
        val a = c.get()
        val f = a.settings()
        fun choose(index: Int, button: Int) {
            f.click("theme")
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val grid = dialog.findViewById<RecyclerView>(R.id.themeList)!!
            // One cell per theme, so twelve.
            assertEquals(12, grid.adapter!!.itemCount)
            val preview = dialog.findViewById<FrameLayout>(R.id.themePlaceholder)!!
            val before = preview.getChildAt(0)
            waitUntil { grid.findViewHolderForAdapterPosition(index) != null }
            grid.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            // Tapping a theme replaces the preview view with a new one.
            assertNotSame(before, preview.getChildAt(0))
            dialog.getButton(button).performClick()
            waitUntil { !dialog.isShowing }
        }
        // Cancelling stores nothing and keeps the same activity.
        choose(3, DialogInterface.BUTTON_NEGATIVE)
        assertNull(prefs.getString("theme", null))
        assertSame(a, c.get())

        choose(5, DialogInterface.BUTTON_POSITIVE)
        // Confirming stores the theme and recreates the activity, whose primary colour then
        // matches theme 5.
        waitUntil { c.get() !== a }
        assertEquals("LightPurple", prefs.getString("theme", null))
        assertEquals("LightPurple", selectedTheme.name)
        assertEquals(getThemeColor(appThemes[5].requestResourceTheme(), R.attr.colorPrimary),
            getThemeColor(c.get().theme, R.attr.colorPrimary))
        c.pause().stop().destroy()
    }
}
