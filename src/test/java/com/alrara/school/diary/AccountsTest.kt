package com.alrara.school.diary

import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.adapter.UsersAdapter
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getThemeBackgroundColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule val storageSettles = StorageSettles()

    private fun MainActivity.openAccounts(): RecyclerView {
        findViewById<Toolbar>(R.id.diaryToolbar).menu.performIdentifierAction(R.id.diaryMenuAccounts, 0)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().window!!.decorView.views<RecyclerView>().single()
    }

    private fun RecyclerView.row(i: Int): View {
        waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun accountsDialog() {
        listOf("Иванов Пётр Сергеевич" to "ivanov", "Петрова Анна Игоревна" to "petrova").forEach { (name, login) ->
            val user = User(name, login, login + "123", "", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
            // Each user is kept in a file named after the login, and the password is the login
            // plus "123".
            globalContext.openFileOutput("$login.user", 0).bufferedWriter().use { saveUserToFile(user, it) }
        }
        // The order file lists ivanov before petrova, so the dialog rows follow that order.
        globalContext.openFileOutput("users.order", 0).bufferedWriter().use {
            it.writeInt(1); it.writeInt(2); it.writeItem("ivanov"); it.writeItem("petrova")
        }
        diaryStorage.readFromDisk()
        DiaryFragment.lastUsername = null // as in a new process: no user shown yet
        val c = launch()
        val a = c.get()
        var list = a.openAccounts()
        // Three rows for two users: the last row is the one that leads to the login screen, as the
        // click at the end shows.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Иванов Пётр Сергеевич", list.row(0).text(R.id.userText))
        assertEquals("Петрова Анна Игоревна", list.row(1).text(R.id.userText))
        assertEquals(getThemeBackgroundColor(a), (list.row(0).background as ColorDrawable).color)
        assertFalse(list.row(1).background is ColorDrawable)

        // drag petrova above ivanov: the order file follows
        (list.adapter as UsersAdapter).onItemMove(1, 0)
        // The file may be rewritten later than the move, so the test waits until "petrova" comes
        // before "ivanov" in its text.
        waitUntil { a.getFileStreamPath("users.order").readText().let { it.indexOf("petrova") in 0 until it.indexOf("ivanov") } }

        // The password row stays hidden until the row is expanded.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.passwordText).visibility)
        list.row(0).findViewById<View>(R.id.expandButton).performClick()
        waitUntil { list.row(0).findViewById<View>(R.id.passwordText).visibility == View.VISIBLE }
        assertEquals("petrova", list.row(0).text(R.id.usernameText))
        assertEquals("petrova123", list.row(0).text(R.id.passwordText))
        list.row(0).findViewById<View>(R.id.passwordCopyButton).performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("petrova123", clip.getItemAt(0).text.toString())

        // Clicking the name switches the diary to that user.
        list.row(0).findViewById<View>(R.id.userText).performClick()
        waitUntil { a.currentFragment?.view != null }
        assertEquals("petrova", (a.currentFragment as DiaryFragment).user.username)

        // The dialog is opened again, so the reordered list now has ivanov at row 1.
        list = a.openAccounts()
        list.row(1).findViewById<View>(R.id.expandButton).performClick()
        waitUntil { list.row(1).findViewById<View>(R.id.deleteUserButton).visibility == View.VISIBLE }
        // The checks right after the click don't wait, so the file and the storage list must
        // change within the click itself.
        list.row(1).findViewById<View>(R.id.deleteUserButton).performClick()
        assertFalse(a.getFileStreamPath("ivanov.user").exists())
        assertTrue(a.getFileStreamPath("petrova.user").exists())
        assertEquals(listOf("petrova"), diaryStorage.users.map { it.username })
        assertEquals(2, list.adapter!!.itemCount)

        // After the delete, row 1 is that last row. It opens the login screen, and back returns to
        // the diary.
        list.row(1).performClick()
        waitUntil { a.supportFragmentManager.findFragmentById(R.id.mainActivityContainer) is LogInFragment }
        a.onBackPressed()
        waitUntil { a.supportFragmentManager.findFragmentById(R.id.mainActivityContainer) is DiaryFragment }
        c.pause().stop().destroy()
    }
}
