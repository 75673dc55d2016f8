/*
 * Carries the HTTPS connection from a first request, or null, plus a flag for rejected
 * credentials.
 */
package com.alrara.school.diary

import javax.net.ssl.HttpsURLConnection

class FirstRequestResult(
    val connection: HttpsURLConnection?,
    val incorrectCredentails: Boolean = false
)
