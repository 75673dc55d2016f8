/*
 * Reports whether a term load succeeded, with error text or the loaded term.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.Term

class TermLoadResult(success: Boolean, errorString: String = "", newTerm: Term? = null) {
    val success = success
    val newTerm = newTerm
    val errorString = errorString
}
