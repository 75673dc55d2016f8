/*
 * Carries an HTTPS connection, possibly null, with the form's username and password field names,
 * which are empty by default.
 */
package com.alrara.school.diary

import javax.net.ssl.HttpsURLConnection

class FormNameResult(
    val connection: HttpsURLConnection?,
    val usernameFieldName: kotlin.String = "",
    val passwordFieldName: kotlin.String = "",
)
