package com.alrara.school.diary

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrara.school.diary.data.AttachedFile
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.fragment.AttachedFilesAdapter
import com.alrara.school.diary.ui.fragment.ElectiveFragment
import com.alrara.school.diary.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ElectivesTest {
    @get:Rule val storageSettles = StorageSettles()

    private fun View.list(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.texts(id: Int) = views<TextView>().filter { it.id == id }.map { it.text.toString() }

    @Test
    fun electives() {
        val c = launch()
        val a = c.get()
        // The user is only added to storage, not saved to a file.
        val session = logIn("ivanov", "ivanov123")
        val user = User(session.name, "ivanov", "ivanov123", session.cookies, diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        diaryStorage.users.add(user)
        a.showElectives(user)
        waitUntil { a.currentFragment?.view?.list(R.id.electives_list_recycler_view)?.childCount == 2 }
        val list = a.currentFragment!!.requireView().list(R.id.electives_list_recycler_view)
        assertEquals(listOf("Робототехника", "Шахматы"), list.texts(R.id.elective_name_text_view))

        list.getChildAt(0).performClick()
        // The elective page fills in after its own load, so the test waits for the author.
        waitUntil { a.findViewById<TextView>(R.id.elective_author_text_view)?.text?.isNotEmpty() == true }
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("Робототехника", text(R.id.elective_title_text_view))
        assertEquals("Сидоров Алексей Викторович", text(R.id.elective_author_text_view))
        assertTrue(text(R.id.elective_description_text_view).contains("Собираем и программируем роботов."))
        val files = a.findViewById<RecyclerView>(R.id.elective_header_attached_files)
        waitUntil { files.childCount == 2 }
        assertEquals(listOf("План занятий.pdf", "Список деталей.xlsx"), files.texts(R.id.attached_file_name))

        val comments = a.findViewById<RecyclerView>(R.id.elective_commentaries_recycler_view)
        // 10 comments plus the loading row at index 10 make 11 rows. 10 comments lead to a request
        // for page 2, whose 2 comments give 13 below.
        waitUntil { comments.adapter!!.itemCount == 11 && comments.childCount == 11 }
        assertEquals("Добро пожаловать! Первое занятие в среду.", comments.texts(R.id.elective_comment_text_text_view).first())
        // The thread snapshot lets the load's new thread be picked out and joined.
        val running = Thread.getAllStackTraces().keys
        comments.views<View>().single { it.id == R.id.elective_comment_load_more_button }.performClick()
        // once the load's thread has ended, the adapter's list is still unchanged until the main looper runs
        (Thread.getAllStackTraces().keys - running).filter { !it.isDaemon }.forEach { it.join(20_000) }
        assertEquals(11, comments.adapter!!.itemCount)
        waitUntil { comments.childCount == 13 }
        assertEquals("Когда соревнования?", comments.texts(R.id.elective_comment_text_text_view).last())
        assertEquals(listOf("План занятий.docx", "Схема робота.png"), comments.texts(R.id.attached_file_name))

        // no storage permission yet: the button asks for it, then the app tells to press again
        val download = files.getChildAt(0).findViewById<View>(R.id.attached_file_open)
        download.performClick()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Теперь нажмите на кнопку загрузки :)", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(a.getSystemService(DownloadManager::class.java))
        // Granting in the result only shows the toast; nothing is queued yet.
        assertEquals(0, downloads.requestCount)

        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download.performClick()
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.uri.toString().endsWith("/facultative/1/file/1"))
        // A file on the app's own host is requested with the session cookie.
        assertEquals(listOf(android.util.Pair("Cookie", session.cookies)), request.requestHeaders)
        // a file linked on another host gets no session
        val elsewhere = AttachedFilesAdapter(listOf(AttachedFile("Правила.pdf", "https://files.example.org/rules.pdf", "1 КБ")), a, a.supportFragmentManager, user, a)
        elsewhere.onCreateViewHolder(files, 0).also { elsewhere.onBindViewHolder(it, 0) }.openButton.performClick()
        assertEquals(emptyList<Any>(), shadowOf(downloads.getRequest(1)).requestHeaders)

        // the page is left while its reload waits for the site (reading a pipe): the reload still ends
        val fifo = File.createTempFile("edu-data", ".fifo").apply { delete() }
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        System.setProperty("edu.data", fifo.path)
        val page = a.supportFragmentManager.fragments.filterIsInstance<ElectiveFragment>().single()
        val before = Thread.getAllStackTraces().keys
        a.findViewById<SwipeRefreshLayout>(R.id.elective_page_swipe_refresh_layout).pull()
        // Waits until some thread is blocked reading in the site's server.
        waitUntil { Thread.getAllStackTraces().values.any { s -> s.any { it.className == "site.EduSiteServer" && it.methodName == "read" } } }
        // Cleared while the reload is blocked, so only that reload reads the pipe.
        System.clearProperty("edu.data")
        a.onBackPressed()
        waitUntil { page.activity == null }
        // Writing the normal data releases the blocked reader after the page is gone.
        fifo.writeText(File("stubs/site/edu-data.txt").readText())
        fifo.delete()
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(20_000) }
        // The update flag must be cleared even though the fragment has no activity left.
        assertFalse(page.elective.isUpdating.get())
        c.pause().stop().destroy()
    }
}
