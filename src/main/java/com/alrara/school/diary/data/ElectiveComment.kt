/*
 * Holds one comment's author, date string, text and attached files.
 */
package com.alrara.school.diary.data

class ElectiveComment(val author: String, val date: String, val text: String,
                      val attachedFiles: MutableList<AttachedFile> = ArrayList())  {
}
