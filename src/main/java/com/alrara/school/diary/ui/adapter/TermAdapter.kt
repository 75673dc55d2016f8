package com.alrara.school.diary.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.getPrefs
import com.alrara.school.diary.ui.fragment.TermSubjectAdviceMarkDialog
import com.alrara.school.diary.user.User
import com.google.android.material.textview.MaterialTextView

/**
 * Lists one row per subject of a term; rows can open an advice dialog unless advice is turned off
 * in preferences or the term is the yearly one.
 */
class TermAdapter(
    val user: User,
    val term: Term,
    val context: Context,
    val fragmentManager: FragmentManager,
    val isCurrentTerm: Boolean
) : RecyclerView.Adapter<TermAdapter.TermSubjectViewHolder>() {

    /**
     * A snapshot of term.subjects; it is only refreshed through termWasUpdated, so the term
     * changing alone does not update the list.
     */
    var subjects = term.subjects
    val inflater = LayoutInflater.from(context)

    fun termWasUpdated() {
        subjects = term.subjects
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermSubjectViewHolder {
        val itemView = inflater.inflate(R.layout.term_subject_item, parent, false)
        return TermSubjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TermSubjectViewHolder, position: Int) {
        // Guards against binding a position past the current list, which blanks the row instead of
        // throwing.
        if (position >= subjects.size) {
            holder.run {
                title.text = ""
                finalMark.text = ""
                averageMark.text = ""
                marks.text = ""
            }
            return
        }
        val subject = subjects[position]
        holder.run {
            // Первая буква названия предмета выделяется жирным
            title.text = SpannableStringBuilder(
                HtmlCompat.fromHtml(
                    subject.subject,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            ).also { it.setSpan(StyleSpan(Typeface.BOLD), 0, 1.coerceAtMost(it.length), Spannable.SPAN_INCLUSIVE_INCLUSIVE) }
            // The dialog and the advice line are rebound from scratch each time, because recycled
            // holders may still carry a listener and a visible advice line from another subject.
            finalMark.text = subject.finalMark
            averageMark.text = subject.avgMark.ifBlank { "-" }
            marks.text = subject.marks.joinToString(" ").takeIf(String::isNotBlank) ?: "-"
            marksAdvice.visibility = View.GONE
            view.setOnClickListener(null)
            // Advice needs at least one mark, since an empty list averages to NaN and no target
            // could be reached.
            if (!getPrefs().getBoolean("do_not_give_mark_advices", false) && subject.marks.size >= 1 && term.ident.name != "Год") {
                view.setOnClickListener {
                    // The position captured here is the bind-time position, so it can be stale if
                    // the list changes before the click.
                    TermSubjectAdviceMarkDialog(this@TermAdapter, position, user, term, subject).show(fragmentManager, null)
                }
                marksAdvice.visibility = View.VISIBLE
                marksAdvice.text = calculateAdviceString(context, user, subject)
            }
        }
    }

    override fun getItemCount() = subjects.size

    class TermSubjectViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: MaterialTextView = view.findViewById(R.id.termSubjectTitle)
        val marks: MaterialTextView = view.findViewById(R.id.termSubjectMark)
        val finalMark: MaterialTextView = view.findViewById(R.id.termSubjectFinalMark)
        val averageMark: MaterialTextView = view.findViewById(R.id.termSubjectAverageMark)
        val marksAdvice: MaterialTextView = view.findViewById(R.id.termSubjectMarksAdvice)
    }
}
