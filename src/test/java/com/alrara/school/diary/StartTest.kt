package com.alrara.school.diary

import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.alrara.school.diary.user.User
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val storageSettles = StorageSettles()

    @Test
    fun noUsersShowsLogInElseDiary() {
        val first = launch()
        // With nothing stored, the app starts on the log-in form.
        assertTrue(first.get().currentFragment is LogInFragment)
        first.pause().stop().destroy()

        val user = User("Иванов Пётр", "ivanov", "ivanov123", "", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        // Once a user file is written and reloaded into storage, the next launch starts on the
        // diary.
        globalContext.openFileOutput("ivanov.user", 0).bufferedWriter().use { saveUserToFile(user, it) }
        diaryStorage.readFromDisk()
        val second = launch()
        assertTrue(second.get().currentFragment is DiaryFragment)
        second.pause().stop().destroy()
    }
}
