package com.alrara.school.diary

import android.content.SharedPreferences

/**
 * This is the same object the tests change settings on directly through prefs.edit.
 */
fun getPrefs(): SharedPreferences = prefs
