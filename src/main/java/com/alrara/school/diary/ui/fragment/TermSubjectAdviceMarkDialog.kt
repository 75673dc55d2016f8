package com.alrara.school.diary.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.ui.adapter.TermAdapter
import com.alrara.school.diary.user.User

/**
 * Asks for the average mark the pupil aims at in this subject; the advice line then counts towards
 * it instead of the threshold bands. "Сбросить" goes back to the bands. An empty or non-numeric
 * entry changes nothing.
 */
class TermSubjectAdviceMarkDialog(
    val adapter: TermAdapter,
    val position: Int,
    val user: User,
    val term: Term,
    val subject: TermSubject
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext()).apply {
            // With a view id, the typed text can be kept in the saved view state.
            id = android.R.id.edit
            // This is a decimal number keyboard without the signed flag, so it offers no minus
            // sign.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(user.markAdviceCustomMarks[subject.subject]?.toString() ?: "")
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(subject.subject)
            .setMessage("Желаемая средняя оценка")
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
                val mark = editText.text.toString().replace(',', '.').toDoubleOrNull() ?: return@setPositiveButton
                changeCustomMark(mark)
            }
            .setNeutralButton("Сбросить") { _, _ -> changeCustomMark(null) }
            .setNegativeButton("Отмена", null)
            .create()
    }

    private fun changeCustomMark(mark: Double?) {
        // The mark and the dirty flag change together under the user's lock.
        synchronized(user) {
            if (mark == null) user.markAdviceCustomMarks.remove(subject.subject)
            else user.markAdviceCustomMarks[subject.subject] = mark
            user.isDirty = true
        }
        // The change is saved before the row at position is bound again to show the new advice.
        diaryStorage.save()
        adapter.notifyItemChanged(position)
    }
}
