package com.alrara.school.diary

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.WorkerParameters
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.user.User
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UpdateWorkerTest {
    @get:Rule val storageSettles = StorageSettles()

    private fun runWorker() {
        // Built as WorkManager does; Kotlin refuses null for the four parts doWork doesn't use, so through reflection.
        val params = WorkerParameters::class.java.constructors[0].newInstance(UUID.randomUUID(), Data.EMPTY, emptyList<String>(),
            WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null) as WorkerParameters
        UpdateWorker(globalContext, params).doWork()
        // Runs the work the update posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown user's name and the date on the current day page. */
    private fun shownDay(activity: MainActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.currentFragment as DiaryFragment
        // ViewPager2 keeps its pages in a RecyclerView that is its first child.
        val page = (fragment.dayPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(fragment.dayPager.currentItem)!!
        // The chip text starts with the date.
        return fragment.requireView().findViewById<Toolbar>(R.id.diaryToolbar).title.toString() + " " +
            page.itemView.findViewById<Chip>(R.id.dayChip).text.split(" ")[0]
    }

    @Test
    fun changedMarksArePostedAndOpenTheirDay() {
        startHost()
        val ivanov = User("Иванов Пётр Сергеевич", "ivanov", "ivanov123", logIn("ivanov", "ivanov123").cookies, diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        val petrova = User("Петрова Анна Игоревна", "petrova", "petrova123", "DNSID=expired", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        for (user in listOf(ivanov, petrova))
            // Written straight to disk so that readFromDisk loads them as an app start would.
            globalContext.openFileOutput(user.username + ".user", 0).bufferedWriter().use { saveUserToFile(user, it) }
        diaryStorage.readFromDisk()
        val manager = shadowOf(globalContext.getSystemService(NotificationManager::class.java))
        runWorker() // the days are loaded: nothing changed yet
        assertEquals(0, manager.allNotifications.size)

        val data = File(System.getProperty("edu.data", "stubs/site/edu-data.txt"))
        val copy = File.createTempFile("edu-data", ".txt")
        // Three changes over two users: one changed mark and two new ones.
        copy.writeText(data.readText().replace("ivanov | today-1 | Математика | 5", "ivanov | today-1 | Математика | 4") +
            "mark | ivanov | today-2 | Русский язык | 4 | Смирнова Ольга Петровна - Изложение\n" +
            "mark | petrova | today-1 | Русский язык | 3 | Смирнова Ольга Петровна - Диктант\n")
        // Restored afterwards, and cleared if it was unset.
        val old = System.getProperty("edu.data")
        System.setProperty("edu.data", copy.path)
        try {
            for (user in diaryStorage.users) user.diary.forEach { it.lastUpdateTime = 0 } // two hours later
            // The worker must log petrova in again and still post her mark.
            diaryStorage.users.first { it.username == "petrova" }.cookies = "DNSID=expired"
            runWorker()
        } finally {
            if (old == null) System.clearProperty("edu.data") else System.setProperty("edu.data", old)
            copy.delete()
        }

        val d1 = Date.currentWithOffset(-1).toNormalDateString()
        val d2 = Date.currentWithOffset(-2).toNormalDateString()
        val posted = manager.allNotifications.map {
            // Group summaries have no title of their own.
            val summary = it.flags and Notification.FLAG_GROUP_SUMMARY != 0
            "${it.group} ${if (summary) "summary" else it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }.sorted()
        // One notification per changed day, grouped by username, plus one summary per user.
        assertEquals(listOf(
            "ivanov $d1, Иванов Пётр Сергеевич: Математика:  \n5  Работа на уроке  -> 4  Работа на уроке ",
            "ivanov $d2, Иванов Пётр Сергеевич: Русский язык:  \n4  Изложение ",
            "ivanov summary: Иванов Пётр Сергеевич",
            "petrova $d1, Петрова Анна Игоревна: Русский язык:  \n3  Диктант ",
            "petrova summary: Петрова Анна Игоревна").sorted(), posted)

        val tap = { username: String, day: String ->
            val n = manager.allNotifications.first { it.group == username && it.extras.getCharSequence(Notification.EXTRA_TITLE)?.startsWith(day) == true }
            shadowOf(n.contentIntent).savedIntent
        }
        val intent: Intent = tap("petrova", d1)
        // This action makes MainActivity open the given user and day.
        assertEquals("alrara.show_day", intent.action)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("Петрова Анна Игоревна $d1", shownDay(controller.get()))
        // A new intent to the running activity switches both the user and the day.
        controller.newIntent(tap("ivanov", d2))
        assertEquals("Иванов Пётр Сергеевич $d2", shownDay(controller.get()))
        controller.pause().stop().destroy()
    }
}
