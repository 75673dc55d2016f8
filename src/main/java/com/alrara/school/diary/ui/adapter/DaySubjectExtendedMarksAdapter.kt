/*
 * Shows a subject's marks in a nested list, each with its value and, when that is not blank, a
 * description. The description is shortened by cutTeachersName unless the
 * hide_teachers_name_in_day_subject preference, which defaults to true, is turned off.
 */
package com.alrara.school.diary.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.prefs

class DaySubjectExtendedMarksAdapter(val marks: ArrayList<Subject.Mark>)
    : RecyclerView.Adapter<DaySubjectExtendedMarksAdapter.SubjectViewHolder>() {

    class SubjectViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val mark: TextView = view.findViewById(R.id.diaryDaySubjectMarkExtended)
        val commentary: TextView = view.findViewById(R.id.diaryDaySubjectMarkCommentary)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val subjectView = LayoutInflater.from(parent.context)
            .inflate(R.layout.day_subject_extended_mark, parent, false)
        return SubjectViewHolder(subjectView)
    }

    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        val mark = marks[position]
        holder.mark.text = mark.value
        // Visibility is set in both branches so a recycled holder does not keep the previous
        // mark's commentary.
        if (mark.description.isNotBlank()) {
            holder.commentary.text = if (prefs.getBoolean("hide_teachers_name_in_day_subject", true)) {
                cutTeachersName(mark.description)
            } else {
                mark.description
            }
            holder.commentary.visibility = View.VISIBLE
        } else {
            holder.commentary.visibility = View.GONE
        }
    }

    override fun getItemCount() = marks.size
}

/**
 * Returns the part after the first '-' that comes after the second space, with that '-' removed;
 * otherwise the text is returned whole. For example, "A B C - note" has spaces at 1 and 3 and a
 * '-' at 6, which is greater than 4, so the result is " note" with its leading space.
 */
fun cutTeachersName(text: String): String {
    // Find the first space in the text
    val i = text.indexOf(' ');
    if (i == -1) return text // No spaces, do nothing with the text

    val j = text.indexOf(' ', i + 1);
    if (j == -1) return text; // Only one space found, do not cut the text

    val k = text.indexOf("-", j+1);
    if (k == -1) {
        return text;
    } else if (k > j + 1) {
        return text.substring(k+1);
    } else {
        return text;
    }
}
