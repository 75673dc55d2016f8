package com.alrara.school.diary

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class LogInRulesTest {
    /**
     * Joins the four fields with single spaces, so an empty message or name shows up as a trailing
     * or doubled space in the expected strings.
     */
    private fun LogInResult.text() = "$success $incorrectCredentails $errorMessage $name"

    @Test
    fun logInFailures() {
        // Must run before the first logIn call, which talks to it.
        site.EduSiteServer.start()
        assertEquals("false true Неверный пароль или логин ", logIn("ivanov", "wrong").text())
        assertEquals("false true Неверный пароль или логин ", logIn("nobody", "ivanov123").text())
        val saved = System.getProperty("edu.data")
        try {
            // the stand-in always shows a name tag, so an empty name is read as it is, not as a failure
            val data = File.createTempFile("edu-data", ".txt").apply { deleteOnExit() }
            data.writeText("account | u | p |  | yes")
            System.setProperty("edu.data", data.path)
            assertEquals("true false  ", logIn("u", "p").text())
            // with its data file gone the stand-in answers 500 where the logon form should be
            System.setProperty("edu.data", data.path + ".gone")
            assertEquals("false false Ошибка ", logIn("u", "p").text())
        } finally {
            // Puts the property back as it was found, so later tests read the same data file.
            if (saved == null) System.clearProperty("edu.data") else System.setProperty("edu.data", saved)
        }
    }
}
