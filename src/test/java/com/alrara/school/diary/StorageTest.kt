package com.alrara.school.diary

import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Day
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.alrara.school.diary.user.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.StringWriter

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val storageSettles = StorageSettles()

    private fun file(name: String) = File(globalContext.filesDir, name)
    private fun usernames() = diaryStorage.users.map { it.username }
    /**
     * Serialized through saveUserToFile, so two users compare equal only if every saved field
     * matches.
     */
    private fun text(user: User) = StringWriter().also { w -> w.buffered().use { saveUserToFile(user, it) } }.toString()

    /** Runs the save thread and waits until it is done. */
    private fun saveAndWait() {
        diaryStorage.save()
        waitForStorage()
    }

    // The layout readUserFromFile reads: an item is its length as one char, the text and a line break.
    private fun item(s: String) = "${s.length.toChar()}$s\n"
    /**
     * A number is one char plus a line break, so this helper only holds values up to 65535.
     */
    private fun int(i: Int) = "${i.toChar()}\n"
    /**
     * Builds a user file in the layout of the given format version. Version 2 adds the year, 3
     * adds the final summary mark, 4 adds custom targets, and 5 adds the term list update time.
     */
    private fun userFile(version: Int) = buildString {
        append(int(version) + item("u$version") + item("p$version") + item("Name $version"))
        // Versions before 5 have one more item after the name, and none of the expected results
        // below shows it.
        if (version < 5) append(item("obsolete"))
        append(item("DNSID=$version"))
        // Only version 5 keeps the term list update time here; the test expects 555 for u5.
        if (version == 5) append(item("555"))
        // One day dated 2_9_2024 with update time 77 and one lesson.
        append(int(1) + item("2_9_2024") + item("77") + int(1))
        // Subject name, homework, an empty item, start, end, then one mark with its value and
        // description.
        append(item("Математика") + item("№ $version") + item("") + item("8:00") + item("8:40") + int(1) + item("5") + item("Работа"))
        if (version >= 2) {
            append(item("1 четверть") + item("1") + int(1) + item("1 четверть") + item("1") + item("4.50"))
            // Version 2 has no final summary mark and reads it as empty, giving "4.50//99".
            if (version >= 3) append(item("5.00"))
            // The term's marks are one line split at slashes, giving [5, 4].
            append(item("99") + int(1) + item("Математика") + item("5") + item("4.50") + "5/4\n")
        }
        // One custom target: a count, then each subject and its target.
        if (version >= 4) append(int(1) + item("Математика") + item("4.5"))
    }
    /**
     * Layout: the version, the name count, then each name as an item.
     */
    private fun orderFile(version: Int, vararg names: String) =
        file("users.order").writeText(int(version) + int(names.size) + names.joinToString("") { item(it) })

    @Test
    fun saveThreadWritesUsersAndOrderAndDeleteRemovesFile() {
        val full = User("Петрова Анна", "petrova", "petrova123", "DNSID=a", diary = Diary(arrayListOf(
            Day(arrayListOf(Subject("8:00", "8:40", arrayListOf(Subject.Mark("5", "Кузнецова - Контрольная"), Subject.Mark("4", "")),
                "Молодец", "Математика", "№ 1<br>№ 2\nстр. 5")), Date(2, 9, 2024)).apply { lastUpdateTime = 77 },
            Day(arrayListOf(), Date(3, 9, 2024)))),
            year = Year(TermIdent("1 четверть", "1"), arrayListOf(Term(TermIdent("1 четверть", "1"),
                arrayListOf(TermSubject("Математика", "5", "4.67", arrayListOf("5", "4", "5"))), "4.67", "5.00", 99))),
            lastTermListUpdateTime = 12345, markAdviceCustomMarks = hashMapOf("Математика" to 4.5))
        val plain = User("Иванов", "ivanov", "ivanov123", "", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        diaryStorage.users.clear()
        for (user in listOf(full, plain)) {
            user.isDirty = true
            diaryStorage.users.add(user)
        }
        saveAndWait()
        // The first char of a saved file is its format version, which is 5 for what save writes.
        assertEquals(5, file("petrova.user").readText()[0].code)
        diaryStorage.readFromDisk() // as a new app start does
        assertEquals(listOf("petrova", "ivanov"), usernames())
        assertEquals(text(full), text(diaryStorage.users[0]))
        assertEquals(listOf(Date(2, 9, 2024)), diaryStorage.users[0].diary.map { it.date }) // a day without lessons isn't kept
        assertEquals("№ 1<br>№ 2\nстр. 5", diaryStorage.users[0].diary.days[0].subjects[0].homework)

        diaryStorage.users.reverse() // reordered: only the order file changes
        saveAndWait()
        diaryStorage.readFromDisk()
        assertEquals(listOf("ivanov", "petrova"), usernames())

        // deleteUser removes the file at once, without a save.
        diaryStorage.deleteUser(diaryStorage.users[1])
        assertFalse(file("petrova.user").exists())
        diaryStorage.readFromDisk()
        assertEquals(listOf("ivanov"), usernames())
    }

    @Test
    fun versionsOneToFiveAndTheOrderFile() {
        // u9 has a version the reader doesn't know.
        for (v in listOf(1, 2, 3, 4, 5, 9)) file("u$v.user").writeText(userFile(v))
        orderFile(1, "u3", "u1", "u5", "u2", "u4")
        // Counted first, so that only reports from this read are compared.
        val reports = FirebaseCrashlytics.recordedExceptions.size
        diaryStorage.readFromDisk()
        val read = diaryStorage.users.map { u ->
            val s = u.diary.days.single().subjects.single()
            // Null for version 1, which stores no terms.
            val t = u.year.terms.singleOrNull()
            "${u.username} ${u.name} ${u.password} ${u.cookies} ${u.diary.days[0].date} ${u.diary.days[0].lastUpdateTime} " +
                "${s.name} ${s.homework} ${s.startTime}-${s.endTime} ${s.marks.map { it.value + it.description }} ${u.year.defaultTerm?.code} " +
                "${t?.ident?.name} ${t?.summaryAvgMark}/${t?.summaryFinalAvgMark}/${t?.lastUpdateTime} ${t?.subjects?.map { it.avgMark + it.finalMark + it.marks }} ${u.markAdviceCustomMarks}"
        }
        assertEquals(listOf(
            "u3 Name 3 p3 DNSID=3 2_9_2024 77 Математика № 3 8:00-8:40 [5Работа] 1 1 четверть 4.50/5.00/99 [4.505[5, 4]] {}",
            "u1 Name 1 p1 DNSID=1 2_9_2024 77 Математика № 1 8:00-8:40 [5Работа] null null null/null/null null {}",
            "u5 Name 5 p5 DNSID=5 2_9_2024 77 Математика № 5 8:00-8:40 [5Работа] 1 1 четверть 4.50/5.00/99 [4.505[5, 4]] {Математика=4.5}",
            "u2 Name 2 p2 DNSID=2 2_9_2024 77 Математика № 2 8:00-8:40 [5Работа] 1 1 четверть 4.50//99 [4.505[5, 4]] {}",
            "u4 Name 4 p4 DNSID=4 2_9_2024 77 Математика № 4 8:00-8:40 [5Работа] 1 1 четверть 4.50/5.00/99 [4.505[5, 4]] {Математика=4.5}"), read)
        assertEquals(555L, diaryStorage.users[2].lastTermListUpdateTime)
        assertEquals(reports, FirebaseCrashlytics.recordedExceptions.size) // version 9 is skipped, not reported

        // An order file of another version, or naming a user that has no file, leaves the files' order.
        val listed = globalContext.filesDir.listFiles()!!.filter { it.extension == "user" && it.name != "u9.user" }.map { it.nameWithoutExtension }
        for (order in listOf({ orderFile(2, "u3", "u1", "u5", "u2", "u4") }, { orderFile(1, "u3", "u1", "u5", "u2", "u6") })) {
            order()
            diaryStorage.readFromDisk()
            assertEquals(listed, usernames())
        }
    }

    @Test
    fun brokenFileIsReportedAndTheAppStarts() {
        // The header through the day count takes 34 chars, so 40 ends inside the first day's date.
        file("ivanov.user").writeText(userFile(5).substring(0, 40)) // cut off inside the diary
        val reports = FirebaseCrashlytics.recordedExceptions.size
        diaryStorage.readFromDisk()
        // Exactly one report, for the broken file.
        assertEquals(reports + 1, FirebaseCrashlytics.recordedExceptions.size)
        val controller = launch()
        // The broken user isn't loaded, so the app opens on the login screen.
        assertTrue(controller.get().currentFragment is LogInFragment)
        controller.pause().stop().destroy()
    }
}
