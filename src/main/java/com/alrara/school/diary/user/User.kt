/*
 * Holds one account's login, session cookies, diary and year data, electives and a map of custom
 * marks keyed by string; isDemo tells the fixed demo credentials apart.
 */
package com.alrara.school.diary.user

import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Electives
import com.alrara.school.diary.data.Year

const val DEMO_NAME = "demodemodemo"
const val DEMO_PASSWORD = "demodemodemo"
const val DEMO_COOKIE = "0x1337_228demodemodemodemodemodemodemodemodemo"
/**
 * True only when both username and password equal the demo constants.
 */
fun isDemo(username: String, password: String) = (username == DEMO_NAME && password == DEMO_PASSWORD)
/**
 * lastTermListUpdateTime defaults to the construction time in epoch milliseconds.
 */
class User(
    var name: String,
    var username: String,
    var password: String,
    var cookies: String,
    var isDirty: Boolean = false,
    var diary: Diary,
    var year: Year,
    var lastTermListUpdateTime: Long = System.currentTimeMillis(),
    var electives: Electives = Electives(arrayListOf()),
    var markAdviceCustomMarks: HashMap<String, Double> = HashMap()
)
