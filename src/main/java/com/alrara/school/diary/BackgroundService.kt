/*
 * Defines the constant name that identifies the diary update background work.
 */
package com.alrara.school.diary

const val UPDATE_WORK_NAME = "update_work"
