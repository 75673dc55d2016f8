/*
 * Records one user update's outcome: success flag, prior diary and optional exception.
 */
package com.alrara.school.diary.repository.result

import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.user.User

data class UserUpdateResult(
    val user: User,
    val success: Boolean,
    val previousDiary: Diary,
    val exception: Exception? = null
)
