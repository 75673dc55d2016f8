/*
 * Shows one day's subjects in a RecyclerView, using a compact or a full row layout chosen once
 * from the compact_day_mode preference. onCreateViewHolder inflates the matching layout and passes
 * the same flag to SubjectViewHolder, which looks up only the views that layout has and leaves the
 * rest null. onBindViewHolder branches on that flag and relies on those views being non-null.
 * Homework is rendered as HTML with clickable links, and in full mode marks go into a nested
 * DaySubjectExtendedMarksAdapter. dayWasUpdated replaces the list and dispatches a DiffUtil diff
 * against the old one.
 */
package com.alrara.school.diary.ui.adapter

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Day
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.prefs
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class DayAdapter(
    val day: Day
) : RecyclerView.Adapter<DayAdapter.SubjectViewHolder>() {
    /**
     * Holds the list last shown and keeps the old list until dayWasUpdated runs, so the diff has
     * both sides.
     */
    var subjects: List<Subject> = day.subjects
    /**
     * Read only once, when the adapter is built, so a later change to the preference needs a new
     * adapter to take effect.
     */
    val compact = prefs.getBoolean("compact_day_mode", false)

    /**
     * Call this after day.subjects changes; the previous list is kept in old, so DiffUtil can
     * dispatch item-level updates instead of a full refresh.
     */
    fun dayWasUpdated() {
        val old = subjects
        subjects = day.subjects
        DiffUtil.calculateDiff(SubjectDiffer(old, subjects)).dispatchUpdatesTo(this)
    }

    /**
     * compact must match the layout that was inflated for view, because each nullable field is
     * looked up only when that layout contains it.
     */
    class SubjectViewHolder(
        val view: View,
        compact: Boolean
    ) : RecyclerView.ViewHolder(view) {
        val subject: MaterialTextView = view.findViewById(R.id.diaryDaySubjectTitle)

        val homework: MaterialTextView = view.findViewById(R.id.diaryDaySubjectHomework)

        val cardView: MaterialCardView = view.findViewById(R.id.diaryDaySubjectCardView)

        /**
         * compactMarks exists only in compact mode, while index, time and extendedMarks exist only
         * in full mode, and each is null in the other mode.
         */
        val compactMarks: AppCompatTextView? = if (compact) {
            cardView.findViewById(R.id.diaryDaySubjectMarkCompact)
        } else {
            null
        }

        val index: AppCompatTextView? = if (!compact) {
            view.findViewById(R.id.diaryDaySubjectIndex)
        } else {
            null
        }

        val time: AppCompatTextView? = if (!compact) {
            view.findViewById(R.id.diaryDaySubjectTime)
        } else {
            null
        }

        /**
         * Present in both modes but taken from different ids: the whole row in compact mode, only
         * the card in full mode.
         */
        val commentary: AppCompatTextView? = if (compact) {
            view.findViewById(R.id.diaryDaySubjectCommentaryTextCompact)
        } else {
            cardView.findViewById(R.id.diaryDaySubjectCommentaryText)
        }

        val extendedMarks = if (!compact) {
            cardView.findViewById<RecyclerView>(R.id.diaryDaySubjectExtendedMarks)
        } else {
            null
        }
    }

    /**
     * A single view type is used; which layout is inflated depends only on compact, fixed for this
     * adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val subjectView = if (compact) {
            LayoutInflater.from(parent.context)
            .inflate(R.layout.day_subject_item_compact, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.day_subject_item, parent, false)
        }
        return SubjectViewHolder(subjectView, compact)
    }

    /**
     * Homework is parsed as HTML in legacy mode, so links become spans, and LinkMovementMethod is
     * what lets those spans react to taps.
     */
    fun homeworkToSpanned(homework: String, textView: MaterialTextView) {
        val spanned = HtmlCompat.fromHtml(homework, HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.text = spanned

        // Make links in the text clickable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Each branch sets visibility both ways because holders are recycled, and a view hidden for
     * one subject would otherwise stay hidden for the next.
     */
    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        val subject = subjects[position]
        if (compact) {
            holder.subject.text = subject.name
            if (subject.homework.isNotEmpty()) {
                holder.homework.visibility = View.VISIBLE
                homeworkToSpanned(subject.homework, holder.homework)
            } else {
                holder.homework.visibility = View.GONE
            }
            // In compact mode the card holds only the marks, joined with " / ", so values 5 and 4
            // show as "5 / 4"; the commentary is handled separately.
            if (subject.marks.isEmpty()) {
                holder.cardView.visibility = View.GONE
            } else {
                holder.cardView.visibility = View.VISIBLE
                holder.compactMarks!!.text = subject.marks.joinToString(" / ") { it.value }
            }
            if (subject.commentary.isEmpty()) {
                holder.commentary!!.visibility = View.GONE
            } else {
                holder.commentary!!.visibility = View.VISIBLE
                holder.commentary.text = subject.commentary
            }
        } else {
            // Unlike compact, this preference is read on every bind, so it takes effect as rows
            // are rebound.
            if (prefs.getBoolean("hide_subject_number_and_date", false)) {
                holder.index!!.visibility = View.GONE
                holder.time!!.visibility = View.GONE
            } else {
                holder.index!!.visibility = View.VISIBLE
                holder.time!!.visibility = View.VISIBLE
                // The numbering is 1-based from the adapter position, so the first row shows "1)".
                holder.index.text = "${position + 1})"
                holder.time.text = "${subject.startTime} - ${subject.endTime}"
            }

            holder.subject.text = subject.name

            if (subject.homework.isNotEmpty()) {
                holder.homework.visibility = View.VISIBLE
                homeworkToSpanned(subject.homework, holder.homework)
            } else {
                holder.homework.visibility = View.GONE
            }

            // In full mode the card holds both commentary and marks, so it is hidden only when
            // both are absent; a commentary made only of spaces counts as absent here, while the
            // compact branch uses isEmpty.
            if (subject.commentary.isBlank() && subject.marks.isEmpty()) {
                holder.cardView.visibility = View.GONE
            } else {
                holder.cardView.visibility = View.VISIBLE
                if (subject.commentary.isNotBlank()) {
                    holder.commentary!!.visibility = View.VISIBLE
                    // The commentary is wrapped in bold tags and parsed as HTML, so any markup in
                    // the commentary text is interpreted too.
                    holder.commentary.text = HtmlCompat.fromHtml("<b>" + subject.commentary + "</b>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.commentary!!.visibility = View.GONE
                }
                if (subject.marks.isNotEmpty()) {
                    holder.extendedMarks!!.visibility = View.VISIBLE
                    // A new nested adapter and layout manager are created on every bind, filled
                    // with this subject's marks.
                    holder.extendedMarks.adapter = DaySubjectExtendedMarksAdapter(subject.marks)
                    val lm = LinearLayoutManager(holder.extendedMarks.context)
                    lm.orientation = RecyclerView.VERTICAL
                    holder.extendedMarks.layoutManager = lm
                    (holder.extendedMarks.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                } else {
                    holder.extendedMarks!!.visibility = View.GONE
                }
            }
        }
    }

    override fun getItemCount() = subjects.size
}
