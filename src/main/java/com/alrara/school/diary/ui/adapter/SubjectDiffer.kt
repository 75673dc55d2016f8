/*
 * Tells DiffUtil how an old and a new list of subjects relate, comparing entries by position
 * index.
 */
package com.alrara.school.diary.ui.adapter

import androidx.recyclerview.widget.DiffUtil
import com.alrara.school.diary.data.Subject

class SubjectDiffer(val oldSubjects: List<Subject>, val newSubjects: List<Subject>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldSubjects.size

    override fun getNewListSize() = newSubjects.size

    // Subjects are never matched as the same item
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // With no pair ever matched, DiffUtil reports only removals and insertions and never
        // consults areContentsTheSame.
        return false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldSubjects[oldItemPosition].deepCompare(newSubjects[newItemPosition])
    }
}
