package com.alrara.school.diary.data

/**
 * Учебный год.
 * @param defaultTerm Последняя/текущая активная четверть.
 * @param terms Список четвертей за этот учебный год.
 * @constructor Конструктор по умолчанию.
 */
data class Year(var defaultTerm: TermIdent? = null, val terms: MutableList<Term>)
