/*
 * Downloads the diary XML over HTTPS with browser-like headers and the caller's cookie string,
 * then hands the whole body to parseSmallDiary. A connection error, a status other than 200, or a
 * failure while reading or parsing all give null.
 */
package com.alrara.school.diary.repository.network

import com.alrara.school.diary.setBrowserHeaders
import com.alrara.school.diary.repository.parser.SmallDiary
import com.alrara.school.diary.repository.parser.parseSmallDiary
import java.net.URL
import javax.net.ssl.HttpsURLConnection

val diaryUrl = URL("https://edu.tatar.ru/user/diary.xml")

fun loadSmallDiary(cookies: String): SmallDiary? {
    val connection = diaryUrl.openConnection() as HttpsURLConnection
    connection.apply {
        requestMethod = "GET"
        connectTimeout = 11000
        readTimeout = 15000
        doInput = true
    }
    setBrowserHeaders(connection)
    connection.setRequestProperty("Cookie", cookies)
    // Connecting and reading the status share one try, so an unreachable host or a timeout returns
    // null before any body is read.
    val responseCode = try {
        connection.connect()
        connection.responseCode
    } catch (e: Exception) {
        return null
    }
    when (responseCode) {
        HttpsURLConnection.HTTP_OK -> {
            try {
                val pt = System.currentTimeMillis()
                val smallDiary: SmallDiary? = parseSmallDiary(connection.inputStream.bufferedReader().readText())
                // Parse time is printed to standard output.
                println("Diary parsing performed in " + (System.currentTimeMillis() - pt) + " ms")
                return smallDiary
            } catch (e: Exception) {
                // a failed read or parse results in no diary
            }
        }
    }
    return null
}
