/*
 * Plain holder for an account's name, credentials and cookie string.
 */
package com.alrara.school.diary.repository.result

class LoginResult(
    val name: String,
    val username: String,
    val password: String,
    val cookies: String
) {

}
