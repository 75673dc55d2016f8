package com.alrara.school.diary.data

/**
 * A term as the site's term list names it: the shown name and the code the term page is asked for.
 */
data class TermIdent(val name: String, val code: String)
