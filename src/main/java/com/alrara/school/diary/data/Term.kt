package com.alrara.school.diary.data

const val TermQuarter1 = 1
const val TermQuarter2 = 2
const val TermQuarter3 = 3
const val TermQuarter4 = 4
const val TermHalfYear1 = 5
const val TermHalfYear2 = 6
const val TermYear = 7
const val TermTrimester1 = 8
const val TermTrimester2 = 9
const val TermTrimester3 = 10
const val TermNone = 0

/**
 * Quarters, half-years and trimesters share the same numeric prefixes, so "1" alone cannot tell
 * TermQuarter1, TermHalfYear1 and TermTrimester1 apart. TermNone and unknown ids give "".
 */
fun termUrlPrefix(termId: Int): String{
    return when(termId){
        TermQuarter1 -> "1"
        TermQuarter2 -> "2"
        TermQuarter3 -> "3"
        TermQuarter4 -> "4"
        TermYear -> "year"
        TermHalfYear1 -> "1"
        TermHalfYear2 -> "2"
        TermTrimester1 -> "1"
        TermTrimester2 -> "2"
        TermTrimester3 -> "3"
        else -> ""
    }
}
/**
 * Returns the display name in Russian; TermNone and unknown ids give "".
 */
fun termString(termId: Int): String{
    return when(termId){
        TermQuarter1 -> "1 четверть"
        TermQuarter2 -> "2 четверть"
        TermQuarter3 -> "3 четверть"
        TermQuarter4 -> "4 четверть"
        TermYear -> "Годовая"
        TermHalfYear1 -> "1 полугодие"
        TermHalfYear2 -> "2 полугодие"
        TermTrimester1 -> "1 триместр"
        TermTrimester2 -> "2 триместр"
        TermTrimester3 -> "3 триместр"
        else -> ""
    }
}

/**
 * Term - четверть, полугодие, триместр или год.
 * @property ident идентификатор четверти
 * @property subjects список предметов и их оценок за эту четверть (может быть пустым!)
 * @property summaryAvgMark средняя оценка за эту четверть (если "", отсутствует)
 * @property summaryFinalAvgMark средняя итоговая оценка за эту четверть (если "", отсутствует)
 * @property lastUpdateTime последнее обновление четверти (в UTC, в милисекундах)
 * @property isUpdating обновляется ли четверть
 * @constructor Конструктор по умолчанию
 */
data class Term(
    val ident: TermIdent,
    var subjects: MutableList<TermSubject>,
    var summaryAvgMark: String,
    var summaryFinalAvgMark: String,
    var lastUpdateTime: Long,
    var isUpdating: Boolean = false,
){
    fun needToUpdate(): Boolean{
        // 60 * 60 * 1000 = 3 600 000 ms, which is one hour. With lastUpdateTime = 0 this is always
        // true.
        return ((System.currentTimeMillis() - lastUpdateTime) > 60 * 60 * 1000) //Последнее обновление было более чем 60 минут назад
    }

    /**
     * Throws IndexOutOfBoundsException when subjects is empty or index is out of range.
     */
    fun get(index: Int): TermSubject = subjects[index]
}
