/*
 * Declares a single intent action string constant for the package.
 */
package com.alrara.school.diary

const val ACTION_NOTIFICATION_DELETED: String = "com.alrara.school.diary.ACTION_NOTIFICATION_DELETED"
