package com.alrara.school.diary.data

/**
 * True when both lists have the same size and equal elements in the same order.
 */
fun <T> deepCompare(a: List<T>, b: List<T>): Boolean = a == b
