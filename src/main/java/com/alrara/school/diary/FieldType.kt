/*
 * Lists kinds of field, each with a fixed integer code from 0 to 5.
 */
package com.alrara.school.diary

enum class FieldType(val intValue: Int) {
    Unknown(0), Integer(1), String(2), Long(3), Date(4), Boolean(5);
}
