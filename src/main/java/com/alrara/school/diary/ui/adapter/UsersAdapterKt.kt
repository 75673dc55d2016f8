@file:JvmName("UsersAdapterKt")

package com.alrara.school.diary.ui.adapter

/**
 * The add row uses a different layout and holder type; onCreateViewHolder treats any other value
 * as a user row.
 */
const val ITEM_TYPE_ADD_USER = 1
const val ITEM_TYPE_USER = 0
