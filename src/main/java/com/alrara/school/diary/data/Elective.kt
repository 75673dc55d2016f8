/*
 * Holds an elective's text fields and mutable lists of description files and comments, with atomic
 * flags for updating and for loading comments.
 */
package com.alrara.school.diary.data

import java.util.concurrent.atomic.AtomicBoolean

class Elective(var name: String, var link: String, var author: String, var description: String, var leaveLink: String, val isUpdating: AtomicBoolean = AtomicBoolean(false), val descriptionFiles: MutableList<AttachedFile> = ArrayList(), val comments: MutableList<ElectiveComment> = ArrayList(), val isLoadingComments: AtomicBoolean = AtomicBoolean(false)) {
}
