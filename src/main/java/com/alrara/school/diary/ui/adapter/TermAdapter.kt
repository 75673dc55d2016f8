/*
 * Shows each subject of one term as a list row with its marks, average and final mark. Unless
 * turned off in the preferences, a row also gets a line saying how many marks of a given grade
 * would lift the average to a target. TermAdapter binds rows from a snapshot of the term's subject
 * list, and termWasUpdated refreshes that snapshot. onBindViewHolder calls calculateAdviceString,
 * which picks the target from a per-subject custom mark or from the preference threshold, then
 * asks makeAdviceForMark and howManyMarksRequiredForMark for the count of each suggested grade.
 * Tapping a row that shows advice opens TermSubjectAdviceMarkDialog with this adapter and the row
 * position.
 */
package com.alrara.school.diary.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import com.alrara.school.diary.util.getThemeAccentColor
import com.google.android.material.textview.MaterialTextView

class TermAdapter(
    val user: User,
    val term: Term,
    val context: Context,
    val fragmentManager: FragmentManager,
    val isCurrentTerm: Boolean
) : RecyclerView.Adapter<TermAdapter.TermSubjectViewHolder>() {

    /**
     * Snapshot of term.subjects read by both getItemCount and binding; later changes to the term
     * show up only after termWasUpdated re-reads it.
     */
    var subjects = term.subjects
    val inflater = LayoutInflater.from(context)

    /**
     * Call after the term's subjects change, so the snapshot and the shown rows are rebuilt
     * together.
     */
    fun termWasUpdated() {
        subjects = term.subjects
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermSubjectViewHolder {
        val itemView = inflater.inflate(R.layout.term_subject_item, parent, false)
        return TermSubjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TermSubjectViewHolder, position: Int) {
        // A position past the snapshot clears the row's texts instead of indexing out of range.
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
            finalMark.text = subject.finalMark
            // A blank average or an empty mark list shows "-" rather than an empty field.
            averageMark.text = subject.avgMark.ifBlank { "-" }
            marks.text = subject.marks.joinToString(" ").takeIf(String::isNotBlank) ?: "-"
            // Holders are reused, so the advice line and the click listener are reset here and set
            // again only for rows that qualify.
            marksAdvice.visibility = View.GONE
            view.setOnClickListener(null)
            // Advice needs the preference off, at least one mark, and a term whose ident name is
            // not "Год".
            if (!getPrefs().getBoolean("do_not_give_mark_advices", false) && subject.marks.size >= 1 && term.ident.name != "Год") {
                view.setOnClickListener {
                    TermSubjectAdviceMarkDialog(this@TermAdapter, position, user, term, subject).show(fragmentManager, null)
                }
                marksAdvice.visibility = View.VISIBLE
                marksAdvice.text = calculateAdviceString(context, user, subject)
            }
        }
    }

    override fun getItemCount() = subjects.size

    /**
     * Looks up the row's text views once when the holder is made, so binding does no view
     * searches.
     */
    class TermSubjectViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: MaterialTextView = view.findViewById(R.id.termSubjectTitle)
        val marks: MaterialTextView = view.findViewById(R.id.termSubjectMark)
        val finalMark: MaterialTextView = view.findViewById(R.id.termSubjectFinalMark)
        val averageMark: MaterialTextView = view.findViewById(R.id.termSubjectAverageMark)
        val marksAdvice: MaterialTextView = view.findViewById(R.id.termSubjectMarksAdvice)
    }
}

// Расчет, сколько нужно получить каких-то оценок, чтобы в результате получить выбранную.
fun howManyMarksRequiredForMark(existingMarks: List<Int>, desiredMark: Double, requiredMark: Int): Int {
    // Appends requiredMark one at a time until the average reaches desiredMark and returns how
    // many were added. Example: [3, 4] with desired 4.5 and grade 5 gives averages 4.0, 4.25, 4.4
    // and 4.5, so the result is 4. An empty list has a NaN average, so the early check fails and
    // the loop still runs.
    val updatedMarks = existingMarks.toMutableList()
    var counter = 0

    // Проверяем, не достигнута ли желаемая оценка уже сейчас.
    if (desiredMark <= existingMarks.average()) {
        return 0  // Дополнительные оценки не нужны
    }

    // Цикл для определения количества недостающих оценок
    while (true) {
        counter++
        updatedMarks.add(requiredMark)
        if (updatedMarks.average() >= desiredMark) {
            break
        }

        // Защита от бесконечного цикла.
        if (counter >= MAX_REQUIRED_MARKS_COUNT) {
            // When requiredMark is below desiredMark, the average never gets there, so the loop
            // stops at the cap and returns it.
            return MAX_REQUIRED_MARKS_COUNT
        }
    }

    return counter
}

/**
 * makeAdviceForMark treats a count equal to this cap as unreachable.
 */
const val MAX_REQUIRED_MARKS_COUNT = 200

// Создание текста сообщения для одной из вариаций, получения итоговой оценки
fun makeAdviceForMark(marks: List<Int>, desiredMark: Double, requiredMark: Int, colorString: String): String {
    // Yields, for example, a bold accent-coloured "5" followed by " x 4"; a count equal to
    // MAX_REQUIRED_MARKS_COUNT is written as the infinity sign.
    val markSpan = String.format("<font color=\"#%s\"><b>%d</b></font>", colorString, requiredMark)
    val requiredMarksCount = howManyMarksRequiredForMark(marks, desiredMark, requiredMark)
    return StringBuilder().append(markSpan).append(" x ").append(if (requiredMarksCount == MAX_REQUIRED_MARKS_COUNT) '\u221e' else requiredMarksCount).toString()
}

/**
 * Supplies the '0' character for getMarkAdviceDecimalThreshold. That function turns the
 * preference's '*' into '0', so the default "*.5" parses as 0.5, and a missing or unparsable value
 * also gives 0.5.
 */
const val ZERO = "0"
// получение настроенного пользователем значения при каком среднем баллу нет смысла повышать оценку ну или что-то вроде того
fun getMarkAdviceDecimalThreshold() = getPrefs().getString("mark_advice_threshold", "*.5")?.replace('*', ZERO[0])?.toDoubleOrNull() ?: 0.5 // '0'

// Функция для округления числа до определенного количества десятичных знаков
fun round(value: Double, places: Int): Double {
    // multiplier becomes 10 to the power places, and Math.rint rounds halves to the even
    // neighbour. Example: 3.6667 with 2 places gives 366.67, which rounds to 367, so the result is
    // 3.67.
    var multiplier = 1.0
    repeat(places) {
        multiplier *= 10
    }
    return Math.rint(value * multiplier) / multiplier
}

// Берет предмет и записывает рекомендации по повышению итоговый оценки в красивой HTML строку
fun calculateAdviceString(context: Context, user: User, subject: TermSubject): Spanned {
    val result = SpannableString("")
    // The return inside map leaves the whole function, so one non-integer mark yields the empty
    // result.
    val marks = subject.marks.map { it.toIntOrNull() ?: return result }
    val avgMarkRounded = round(marks.average(), 2)
    // %X of the ARGB accent gives, for example, FF6200EE; dropping the first two characters leaves
    // 6200EE for the font tags.
    val accentColor = String.format("%X", context.getThemeAccentColor()).substring(2) // Цвет без альфа-канала
    // Per-subject target set by the user, keyed by subject name; when present it replaces the
    // threshold-based targets.
    val customMark = user.markAdviceCustomMarks[subject.subject]
    return when {
        customMark != null -> {
            // An average already at or above the custom target only shows ">= target".
            if (avgMarkRounded >= customMark) {
                val customMarkSpan = String.format(">= <font color=\"#%s\"><b>%.2f</b></font>", accentColor, customMark)
                HtmlCompat.fromHtml(customMarkSpan, HtmlCompat.FROM_HTML_MODE_COMPACT)
            } else {
                when {
                    // Targets up to 3 suggest grades 3 or 4, up to 4 suggest 4 or 5, and up to 5
                    // suggest only 5; a target above 5 gives empty advice.
                    customMark <= 3 -> {
                        val firstAdvice = makeAdviceForMark(marks, customMark, 3, accentColor)
                        val secondAdvice = makeAdviceForMark(marks, customMark, 4, accentColor)
                        val customMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, customMark)
                        HtmlCompat.fromHtml("$firstAdvice или $secondAdvice до $customMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    }

                    customMark <= 4 -> {
                        val firstAdvice = makeAdviceForMark(marks, customMark, 4, accentColor)
                        val secondAdvice = makeAdviceForMark(marks, customMark, 5, accentColor)
                        val customMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, customMark)
                        HtmlCompat.fromHtml("$firstAdvice или $secondAdvice до $customMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    }

                    customMark <= 5 -> {
                        val firstAdvice = makeAdviceForMark(marks, customMark, 5, accentColor)
                        val customMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, customMark)
                        HtmlCompat.fromHtml("$firstAdvice до $customMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    }

                    else -> result
                }
            }
        }
        // Without a custom mark, the target is the first of threshold+2, +3 or +4 that lies above
        // the rounded average, and each target suggests the grades just above it.
        avgMarkRounded < getMarkAdviceDecimalThreshold() + 2                        -> {
            val desiredMark = getMarkAdviceDecimalThreshold() + 2
            val firstPart = makeAdviceForMark(marks, desiredMark, 3, accentColor)
            val secondPart = makeAdviceForMark(marks, desiredMark, 4, accentColor)
            val desiredMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, desiredMark)
            HtmlCompat.fromHtml("$firstPart или $secondPart до $desiredMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        avgMarkRounded < getMarkAdviceDecimalThreshold() + 3                        -> {
            val desiredMark = getMarkAdviceDecimalThreshold() + 3
            val firstPart = makeAdviceForMark(marks, desiredMark, 4, accentColor)
            val secondPart = makeAdviceForMark(marks, desiredMark, 5, accentColor)
            val desiredMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, desiredMark)
            HtmlCompat.fromHtml("$firstPart или $secondPart до $desiredMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        // Example with threshold 0.5 and marks [3, 4]: the average 3.5 is not below 3.5 but is
        // below 4.5, so the advice is "5 x 4 до 4.50".
        avgMarkRounded < getMarkAdviceDecimalThreshold() + 4                        -> {
            val desiredMark = getMarkAdviceDecimalThreshold() + 4
            val firstPart = makeAdviceForMark(marks, desiredMark, 5, accentColor)
            val desiredMarkSpan = String.format("<font color=\"#%s\"><b>%.2f</b></font>", accentColor, desiredMark)
            HtmlCompat.fromHtml("$firstPart до $desiredMarkSpan", HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        else                                                -> {
            // An average at or above threshold+4 needs no more marks, so only the reached target
            // is shown.
            val desiredMark = getMarkAdviceDecimalThreshold() + 4
            val desiredMarkSpan = String.format(">= <font color=\"#%s\"><b>%.2f</b></font>", accentColor, desiredMark)
            HtmlCompat.fromHtml(desiredMarkSpan, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }
}
