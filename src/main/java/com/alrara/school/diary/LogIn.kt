/*
 * Signs a user in to edu.tatar.ru by reading and replaying its logon form, and returns the session
 * cookie and the user's name in a LogInResult. logIn runs the steps in a fixed order. It fetches
 * the logon page to learn the form's field names, then POSTs the credentials without following
 * redirects. It keeps the first Set-Cookie pair and sends that cookie to the logon-process page
 * and then the profile page, whose HTML yields the name. Each request helper reports failure as
 * null or a null connection instead of throwing, and logIn turns each of those into a failed
 * result. canLoadDiaryXml separately checks whether a stored cookie still opens the diary page.
 */
package com.alrara.school.diary

import com.alrara.school.diary.repository.network.diaryUrl
import com.alrara.school.diary.user.DEMO_COOKIE
import com.alrara.school.diary.user.isDemo
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

val loginUrl = URL("https://edu.tatar.ru")
val logonUrl = URL("https://edu.tatar.ru/logon")
val logonProcessUrl = URL("https://edu.tatar.ru/start/logon-process")
val eduTatarUrl = URL("https://edu.tatar.ru")
val eduAnketaTatarUrl = URL("https://edu.tatar.ru/user/anketa")

fun logIn(username: String, password: String): LogInResult {
    if (isDemo(username, password)) {
        // Demo credentials skip the network; canLoadDiaryXml and the loaders recognise this same
        // cookie.
        return LogInResult(true, DEMO_COOKIE, "Иванов Иван Иванович")
    }
    val formNameResult = performGetFormNameRequest()
    // The POST body cannot be built without the scraped field names, so a failed form fetch ends
    // the login here.
    if (formNameResult.connection == null) return LogInResult(false, errorMessage = "Ошибка")
    val firstRequestResult = performFirstRequest(formNameResult, username, password)
    if (firstRequestResult.connection == null) {
        // Only a redirect back to "/" counts as wrong credentials; every other failure of the POST
        // gets the generic message.
        if (firstRequestResult.incorrectCredentails) return LogInResult(
            false,
            incorrectCredentails = true,
            errorMessage = "Неверный пароль или логин"
        )
        return LogInResult(false, errorMessage = "Ошибка")
    }
    val cookieParameter = firstRequestResult.connection.getHeaderField("Set-Cookie")
    // Keeps the text before the first ';', e.g. "a=1; path=/" becomes "a=1", which later requests
    // send as their Cookie header.
    val cookies = cookieParameter.substringBefore(";")
    // Only the null check matters here; the logon-process response body is never read.
    val secondRequestResult = performSecondRequest(cookies)
    if (secondRequestResult == null) return LogInResult(false, errorMessage = "Ошибка")
    val thirdRequestResult = performThirdRequest(cookies)
    if (thirdRequestResult == null) return LogInResult(false, errorMessage = "Ошибка")
    return try {
        val anketaData = thirdRequestResult.inputStream.bufferedReader().readText()
        // Finds the label, moves to the next "strong>" and skips its 7 characters. For
        // "Имя:</td><td><strong>Ivan</strong>", index lands on 'I' and the name is "Ivan".
        var index = anketaData.indexOf("Имя:")
        index = anketaData.indexOf("strong>", index) + 7
        val name = anketaData.substring(index, anketaData.indexOf("</strong", index))
        LogInResult(true, cookies, name)
    } catch (e: Exception) {
        // Reading or substring failures end with an empty errorMessage, unlike the "Ошибка" used
        // on the network failure paths.
        LogInResult(false, errorMessage = "")
    }
}

fun setBrowserHeaders(connection: HttpsURLConnection, referer: String? = null) {
    //sets browser-like headers on requests to edu.tatar.ru
    connection.setRequestProperty("Host", "edu.tatar.ru");
    // Without an explicit referer, the logon page is sent as the Referer.
    connection.addRequestProperty("Referer", referer ?: "https://edu.tatar.ru/logon");
    connection.setRequestProperty("User-Agent", RandomUserAgent.generateRandomUserAgent())    ;
}

fun performGetFormNameRequest() : FormNameResult {
    val connection = loginUrl.openConnection() as HttpsURLConnection
    // Only this fetch follows redirects; the later requests turn them off so they can check the
    // 302 statuses themselves.
    connection.instanceFollowRedirects = true
    connection.requestMethod = "GET"
    connection.connectTimeout = 7000
    connection.readTimeout = 15000
    connection.doInput = true
    setBrowserHeaders(connection)
    try {
        connection.connect()
        if (connection.responseCode != 200) {
            println("Form Request: response code is not equal to 200")
            return FormNameResult(null)
        }
    } catch (e: Exception) {
        println("Form Request: request failed: ${e.message}")
        return FormNameResult(null)
    }
    val htmlData = try {
        connection.inputStream.bufferedReader().readText()
    } catch (e: Exception) {
        println("Form Request: reading failed: ${e.message}")
        return FormNameResult(null)
    }
    //the logon form's first two inputs are the username and password fields
    val usernameData = skipUntil(skipUntil(skipUntil(htmlData, "action=\"/logon\""), "<input"), "name=\"")
    val usernameFieldName = takeUntil(usernameData, "\"")
    val passwordFieldName = takeUntil(skipUntil(skipUntil(usernameData, "<input"), "name=\""), "\"")

    // An empty name for either field is treated the same as a failed request.
    if (usernameFieldName == "" || passwordFieldName == "") return FormNameResult(null)
    // Only the two field names are used by performFirstRequest; the connection serves as the
    // non-null success marker.
    return FormNameResult(connection, usernameFieldName, passwordFieldName)
}

fun performFirstRequest(formNameResult: FormNameResult, username: String, password: String) : FirstRequestResult {
    val connection = logonUrl.openConnection() as HttpsURLConnection
    // Redirects stay off so the 302 and its Location header can be read directly.
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.connectTimeout = 7000
    connection.readTimeout = 15000
    connection.doInput = true
    connection.doOutput = true
    setBrowserHeaders(connection)
    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    try {
        // Values are URL-encoded as UTF-8 but field names go in as scraped, e.g. user "a b" gives
        // "<userField>=a+b&<passField>=…".
        val logonData = formNameResult.usernameFieldName + "=" + URLEncoder.encode(username, "UTF-8") + "&" + formNameResult.passwordFieldName + "=" + URLEncoder.encode(password, "UTF-8")
        connection.connect()
        with(connection.outputStream) {
            write(logonData.toByteArray())
            flush()
            close()
        }
        // A successful POST answers with a redirect, not 200.
        if (connection.responseCode != 302) {
            println("First Request: response code is not equal to 302")
            return FirstRequestResult(null, false)
        }
    } catch (e: Exception) {
        println("First Request: request failed: ${e.message}")
        return FirstRequestResult(null, false)
    }
    // "/start/logon-process" means the login was accepted, and the connection is kept so logIn can
    // read its Set-Cookie header.
    val locationParameter = connection.getHeaderField("Location")
    return when (locationParameter) {
        "/start/logon-process" -> FirstRequestResult(connection, false)
        "/" -> FirstRequestResult(null, true)
        else -> FirstRequestResult(null, false)
    }
}

/**
 * No requestMethod is set, so the connection uses HttpURLConnection's default GET.
 */
fun performSecondRequest(cookie: String): HttpsURLConnection? {
    val connection = logonProcessUrl.openConnection() as HttpsURLConnection
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 7000
    connection.readTimeout = 15000
    connection.doInput = true
    setBrowserHeaders(connection)
    connection.addRequestProperty("Cookie", cookie)
    try {
        connection.connect()
        if (connection.responseCode != 302) {
            println("Second Request: response code is not equal to 302")
            return null
        }
    } catch (e: Exception) {
        println("Second Request: request failed: ${e.message}")
        return null
    }
    println("Second Request: success")
    return connection
}

fun performThirdRequest(cookie: String): HttpsURLConnection? {
    val connection = eduAnketaTatarUrl.openConnection() as HttpsURLConnection
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 7000
    connection.readTimeout = 15000
    connection.doInput = true
    setBrowserHeaders(connection)
    connection.addRequestProperty("Cookie", cookie)
    try {
        connection.connect()
        // Both 200 and 302 pass, and logIn then scans whatever body comes back for the name label.
        if (connection.responseCode != 200 && connection.responseCode != 302) {
            println("Third Request: response code is not equal to 200 or 302")
            return null
        }
    } catch (e: Exception) {
        println("Third Request: request failed: ${e.message}")
        return null
    }
    println("Third Request: success")
    return connection
}

/**
 * True only for the demo cookie or a 200 from diaryUrl; with redirects off, a redirect response
 * counts as false.
 */
fun canLoadDiaryXml(cookie: String): Boolean {
    if (cookie == DEMO_COOKIE) {
        return true
    }
    val connection = diaryUrl.openConnection() as HttpsURLConnection
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 7000
    connection.readTimeout = 15000
    connection.doInput = true
    setBrowserHeaders(connection)
    connection.addRequestProperty("Cookie", cookie)
    return try {
        connection.connect()
        connection.responseCode == 200
    } catch (e: Exception) {
        // Any connection or I/O exception is reported as false rather than thrown.
        false
    }
}
