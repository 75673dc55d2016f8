/*
 * Holds a file's name, link and size, each kept as a plain string.
 */
package com.alrara.school.diary.data

class AttachedFile(val name: String, val link: String, val size: String) {
}
