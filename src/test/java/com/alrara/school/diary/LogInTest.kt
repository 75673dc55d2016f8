package com.alrara.school.diary

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Text of the dialog shown last (MaterialDialog's content). */
fun dialogText() = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() ?: ""

/** Every view of type [T] under this one, in layout order. */
inline fun <reified T : View> View.views() = allViews().filterIsInstance<T>()

/**
 * Depth-first with each parent before its children, which is what gives views() its layout order.
 */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
class LogInTest {
    @get:Rule val storageSettles = StorageSettles()

    // Fills both fields, then submits either through the keyboard's done action on the password
    // field or through the button, so both ways in are covered.
    private fun MainActivity.logInWith(username: String, password: String, keyboard: Boolean = false) {
        val v = (currentFragment as LogInFragment).requireView()
        v.findViewById<EditText>(R.id.usernameField).setText(username)
        v.findViewById<EditText>(R.id.passwordField).setText(password)
        if (keyboard) v.findViewById<EditText>(R.id.passwordField).onEditorAction(EditorInfo.IME_ACTION_DONE)
        else v.findViewById<View>(R.id.logInButton).performClick()
    }

    @Test
    fun logInFromTheForm() {
        val c = launch()
        val a = c.get()
        val form = (a.currentFragment as LogInFragment).requireView()
        // Moving on from the empty username field is enough to raise the empty-field warning on
        // its layout.
        form.findViewById<EditText>(R.id.usernameField).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals(a.getString(R.string.empty_field_warning), form.findViewById<TextInputLayout>(R.id.usernameFieldLayout).error)
        // the button does nothing while a field shows the warning
        form.findViewById<View>(R.id.logInButton).performClick()
        assertEquals(null, ShadowDialog.getLatestDialog())

        a.logInWith("ivanov", "wrong")
        waitUntil { dialogText() == "Неверный логин и/или пароль" }
        a.logInWith("sidorova", "sidorova123")
        waitUntil { "не удалось найти ваш дневник" in dialogText() }
        // A login whose diary cannot be found stores no account.
        assertTrue(diaryStorage.users.isEmpty())

        // the login and the term list work, every day page near today fails (a note row with no text):
        // the login's own save must write the account, as no day load marks it dirty
        val data = File.createTempFile("edu-data", ".txt")
        // Appends seven note rows with no text, for today-3 through today+3, since %+d always
        // writes the sign.
        data.writeText(File("stubs/site/edu-data.txt").readText() + (-3..3).joinToString("") { "note | ivanov | today%+d | Математика\n".format(it) })
        System.setProperty("edu.data", data.path)
        try {
            a.logInWith("ivanov", "ivanov123", keyboard = true)
            waitUntil { a.currentFragment is DiaryFragment }
            // Lets pending writes finish, so the re-read below sees only what reached the disk.
            waitForStorage()
        } finally {
            System.clearProperty("edu.data")
            data.delete()
        }
        diaryStorage.readFromDisk() // as a new start does
        val ivanov = diaryStorage.users.single()
        assertEquals("Иванов Пётр Сергеевич", ivanov.name)
        // The stub data's year has five terms, coded 1 to 5.
        assertEquals(listOf("1", "2", "3", "4", "5"), ivanov.year.terms.map { it.ident.code })
        assertEquals("ivanov", (a.currentFragment as DiaryFragment).user.username)

        // Back to the form while the account is stored: the same username is refused whatever the
        // password.
        a.showLogIn(true)
        waitUntil { a.currentFragment?.view != null }
        a.logInWith("ivanov", "other")
        waitUntil { dialogText() == "Пользователь с логином ivanov уже существует" }

        // the demo account needs no site: every page of the stand-in fails meanwhile
        System.setProperty("edu.data", "/nonexistent")
        try {
            a.logInWith("demodemodemo", "demodemodemo")
            waitUntil { a.currentFragment is DiaryFragment }
        } finally {
            System.clearProperty("edu.data")
        }
        // Accounts keep the order in which they were added.
        assertEquals(listOf("ivanov", "demodemodemo"), diaryStorage.users.map { it.username })
        assertEquals("Иванов Иван Иванович", diaryStorage.users[1].name)
        c.pause().stop().destroy()
    }

    @Test
    fun transferOldUsers() {
        val app = globalContext
        // The old preferences and the old file both hold the same username, and the file lists
        // petrova first; the result has each username once, with the preference account first.
        app.getSharedPreferences("data_pref", Context.MODE_PRIVATE).edit()
            .putString("login", "ivanov").putString("password", "ivanov123").commit()
        app.openFileOutput("diary_3.dat", 0).writer().use {
            it.write("[{\"id\":1,\"password\":\"petrova123\",\"username\":\"petrova\"},{\"password\":\"ivanov123\",\"username\":\"ivanov\"}]")
        }
        val c = launch()
        val a = c.get()
        val form = (a.currentFragment as LogInFragment).requireView()
        assertEquals(listOf("ivanov", "petrova"), form.findViewById<View>(R.id.oldUsersRecyclerView)
            .views<TextView>().filter { it.id == R.id.oldUserItemUsername }.map { it.text.toString() })
        // The move finishes in the background, after the form already lists the old accounts.
        waitUntil { diaryStorage.users.size == 2 }
        assertEquals(listOf("ivanov", "petrova"), diaryStorage.users.map { it.username })
        assertEquals(5, diaryStorage.users[1].year.terms.size)
        // Both old stores are emptied once moved, so the move is not offered again.
        assertFalse(a.getFileStreamPath("diary_3.dat").exists())
        assertEquals(null, app.getSharedPreferences("data_pref", Context.MODE_PRIVATE).getString("login", null))

        // one of two moves: the rest is offered through the go-to-diary button and an error dialog
        app.openFileOutput("diary_4.dat", 0).writer().use {
            // A second file in the old format with two accounts; per the dialog below, the
            // move-all button moves only one of them.
            it.write("x.y\$User\n\u0005Мария\u0008sidorova\u0005wrong\nx.y\$User\n\u0004Демо\u000cdemodemodemo\u000cdemodemodemo\n")
        }
        a.showLogIn(true)
        waitUntil { a.currentFragment?.view != null }
        val again = a.currentFragment!!.requireView()
        again.findViewById<View>(R.id.transferAllButton).performClick()
        waitUntil { "1 профилей успешно перенесено" in dialogText() }
        val goOn = again.findViewById<View>(R.id.goToTheDiary)
        assertEquals(View.VISIBLE, goOn.visibility)
        assertEquals(2, diaryStorage.users.size)
        goOn.performClick()
        goOn.performClick() // a second tap moves no one twice
        assertEquals(listOf("ivanov", "petrova", "demodemodemo"), diaryStorage.users.map { it.username })
        // The old file is removed once the go-to-diary button has moved the rest.
        assertFalse(a.getFileStreamPath("diary_4.dat").exists())
        waitForStorage()
        diaryStorage.readFromDisk() // as a new start does: every moved account was written
        assertEquals(listOf("ivanov", "petrova", "demodemodemo"), diaryStorage.users.map { it.username })
        c.pause().stop().destroy()
    }
}
