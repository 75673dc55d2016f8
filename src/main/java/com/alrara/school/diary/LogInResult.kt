/*
 * Holds one login outcome; the defaults leave unused fields empty or false.
 */
package com.alrara.school.diary

class LogInResult(val success: Boolean, val cookies: String = "", val name: String = "", val incorrectCredentails: Boolean = false, val errorMessage: String = "")
