/*
 * Saves a User to a character stream and loads it back, with a layout number at the front so that
 * files in layouts 1 to 5 can all still be read. Strings go through writeItem/readItem as one char
 * holding the length, then the characters, then a line break. Counts go through writeInt/readInt
 * as one char holding the number itself. saveUserToFile always writes layout 5. Nothing in the
 * stream names a field, so each reader branch must pull fields in exactly the order they were
 * written, or every later read shifts.
 */
package com.alrara.school.diary

import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Day
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Subject
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.TermSubject
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.user.User

import java.io.BufferedReader
import java.io.BufferedWriter
import kotlin.math.max

private const val DATA_FILE_NAME = "diary_5.dat"

/**
 * Layout number that saveUserToFile writes as the first char; branch 5 of readUserFromFile must
 * read exactly the fields save writes, so changing what is written means raising this and adding a
 * matching branch.
 */
private const val VERSION = 5

/**
 * Writes one line as name:type:value, with the type as its decimal intValue; for example name a,
 * intValue 2 and value x give the line a:2:x.
 */
fun BufferedWriter.writeField(name: String, type: FieldType, value: String) {
    this.write(name)
    this.write(":")
    this.write(type.intValue.toString())
    this.write(":")
    this.write(value)
    this.newLine()
}
/**
 * Writes a raw line with no length prefix, so it can only be read back with readLine, not
 * readItem.
 */
fun BufferedWriter.writeLine(string: String) {
    this.write(string)
    this.newLine()
}
fun BufferedWriter.writeItem(string: String) {
    // Writer.write(Int) keeps only the low 16 bits, so the length comes back from read() as
    // 0..65535; for "abc" the stream gets U+0003, abc, then a line break.
    this.write(max(0, string.length)) //длина строки записывается одним символом
    this.write(string)
    this.newLine()
}
/**
 * The count is stored as one char, not as digits: 3 becomes U+0003 plus a line break, and readInt
 * gets 3 back from read().
 */
fun BufferedWriter.writeInt(i: Int) {
    this.write(i)
    this.newLine()
}
fun BufferedWriter.writeDouble(d: Double) {
    this.writeItem(d.toString())
}

/**
 * Reads the length char, then exactly that many chars, then the rest of the line, which is just
 * the break writeItem added. At end of stream read() gives -1 and CharArray(-1) throws
 * NegativeArraySizeException.
 */
fun BufferedReader.readItem(): String {
    //тут благодаря тому, что мы всегда подсчитываем кол-во символов, проблем с переносом строк возникать не должно
    val len = this.read()
    val arr = CharArray(len)
    this.read(arr, 0, len)
    this.readLine() // перенос строки
    return String(arr)
}
/**
 * Counterpart of writeInt: the count is the char code from read(). At end of stream this is -1,
 * and a loop like 0..<-1 in readUserFromFile is then empty.
 */
fun BufferedReader.readInt(): Int {
    val int = this.read()
    this.readLine() // перенос каретки
    return int
}

fun BufferedReader.readDouble(): Double {
    return this.readItem().toDouble()
}



fun saveUserToFile(user: User, writer: BufferedWriter) {
    // Holding the user's monitor keeps other code that also synchronizes on this user from
    // changing it halfway through the write; code that changes it without the lock is not held
    // back.
    synchronized(user) {
        // The version goes out as a single char, matching the reader.read() at the start of
        // readUserFromFile.
        writer.write(VERSION)
        writer.newLine()
        writer.writeItem(user.username)
        writer.writeItem(user.password)
        writer.writeItem(user.name)
        writer.writeItem(user.cookies)
        // Longs are written as decimal text and parsed back with toLong, which throws on anything
        // else.
        writer.writeItem(user.lastTermListUpdateTime.toString())
        //diary
        val diary = user.diary.filter { it.subjects.size > 0 }
        writer.writeInt(diary.size)
        for (day in diary) {
            writer.writeItem(day.date.toString())
            writer.writeItem(day.lastUpdateTime.toString())
            writer.writeInt(day.subjects.size)
            for (subject in day.subjects) {
                writer.writeItem(subject.name)
                writer.writeItem(subject.homework)
                writer.writeItem(subject.commentary)
                writer.writeItem(subject.startTime)
                writer.writeItem(subject.endTime)
                writer.writeInt(subject.marks.size)
                for (mark in subject.marks) {
                    // Value first, then description, the order in which the reader's two readItem
                    // calls fill Subject.Mark.
                    writer.writeItem(mark.value)
                    writer.writeItem(mark.description)
                }
            }
        }
        // A missing default term is stored as two empty items. The reader restores a default term
        // only when both name and code are non-empty, so a term with an empty name or code also
        // reads back as none.
        if (user.year.defaultTerm == null) {
            writer.writeItem("")
            writer.writeItem("")
        }
        else {
            writer.writeItem(user.year.defaultTerm!!.name)
            writer.writeItem(user.year.defaultTerm!!.code)
        }
        //terms
        writer.writeInt(user.year.terms.size)
        // Per term: name, code, both summary marks, update time, then its subjects; branches 3 to
        // 5 read this exact sequence, while branch 2 expects no summaryFinalAvgMark.
        for (term in user.year.terms) {
            writer.writeItem(term.ident.name)
            writer.writeItem(term.ident.code)
            writer.writeItem(term.summaryAvgMark)
            writer.writeItem(term.summaryFinalAvgMark)
            writer.writeItem(term.lastUpdateTime.toString())
            writer.writeInt(term.subjects.size)
            for (subject in term.subjects) {
                // The three items are subject, finalMark and avgMark; the reader passes three
                // readItem calls to TermSubject left to right in this same order.
                writer.writeItem(subject.subject)
                writer.writeItem(subject.finalMark)
                writer.writeItem(subject.avgMark)
                // These marks are not length-prefixed: they are joined with / on one plain line,
                // e.g. 5, 4, 5 become 5/4/5, and read back with readLine and split. An empty list
                // writes only the line break, which splits into one blank piece that the reader
                // skips.
                subject.marks.forEachIndexed { index, s ->
                    writer.write(s)
                    if (index != subject.marks.size - 1) writer.write("/")
                }
                writer.newLine()
            }
        }
        //markAdvice
        writer.writeInt(user.markAdviceCustomMarks.size)
        // Each custom mark is a subject item followed by its double, in the map's iteration order;
        // the reader puts them back by key.
        for ((subject, mark) in user.markAdviceCustomMarks) {
            writer.writeItem(subject)
            writer.writeDouble(mark)
        }
    }
}

fun readUserFromFile(reader: BufferedReader): User? {
    val version = reader.read()
    reader.readLine() //перенос строки
    when (version) {
        // Layout 1 stores only the account strings and the diary, so the year keeps no default
        // term and no terms.
        1 -> { //только дневник
            val user = User("", "", "", "",false, Diary(arrayListOf()), Year(null, arrayListOf()))
            user.username = reader.readItem()
            user.password = reader.readItem()
            user.name = reader.readItem()
            // The item is still consumed so that cookies and everything after it line up.
            reader.readItem() //устаревшее поле
            user.cookies = reader.readItem()
            //diary
            val dayCount = reader.readInt()
            for (i in 0..<dayCount) {
                // The date text is the one saveUserToFile wrote with date.toString().
                val day = Day(arrayListOf(), Date(reader.readItem()))
                day.lastUpdateTime = reader.readItem().toLong()
                val subjectCount = reader.readInt()
                for (j in 0..<subjectCount) {
                    val name = reader.readItem()
                    val homework = reader.readItem()
                    val commentary = reader.readItem()
                    val startTime = reader.readItem()
                    val endTime = reader.readItem()
                    // The constructor takes the fields in a different order than the stream holds
                    // them, so they are first read into locals in stream order.
                    val subject = Subject(startTime, endTime, arrayListOf(), commentary, name, homework)
                    val markCount = reader.readInt()
                    for (k in 0..<markCount) {
                        // Kotlin evaluates the two readItem calls left to right, so the first
                        // becomes the mark value and the second its description.
                        subject.marks.add(Subject.Mark(reader.readItem(), reader.readItem()))
                    }
                    day.subjects.add(subject)
                }
                user.diary.days.add(day)
            }
            return user
        }
        // Layout 2 adds the default term and the terms, but each term lacks summaryFinalAvgMark.
        2 -> { //без summaryFinalAvgMark
            val user = User("", "", "", "",false, Diary(arrayListOf()), Year(null, arrayListOf()))
            user.username = reader.readItem()
            user.password = reader.readItem()
            user.name = reader.readItem()
            reader.readItem() //устаревшее поле
            //в версии 2 файла не было поля для хранения времени последнего обновления
            user.cookies = reader.readItem()
            //diary
            val dayCount = reader.readInt()
            for (i in 0..<dayCount) {
                val day = Day(arrayListOf(), Date(reader.readItem()))
                day.lastUpdateTime = reader.readItem().toLong()
                val subjectCount = reader.readInt()
                for (j in 0..<subjectCount) {
                    val name = reader.readItem()
                    val homework = reader.readItem()
                    val commentary = reader.readItem()
                    val startTime = reader.readItem()
                    val endTime = reader.readItem()
                    val subject = Subject(startTime, endTime, arrayListOf(), commentary, name, homework)
                    val markCount = reader.readInt()
                    for (k in 0..<markCount) {
                        subject.marks.add(Subject.Mark(reader.readItem(), reader.readItem()))
                    }
                    day.subjects.add(subject)
                }
                user.diary.days.add(day)
            }
            //«текущая» четверть данного юзера
            val defaultTermName = reader.readItem()
            val defaultTermCode = reader.readItem()
            // Both parts must be non-empty to set a default term; otherwise it stays null as
            // created in the new User.
            if (defaultTermName != "" && defaultTermCode != "") user.year.defaultTerm = TermIdent(defaultTermName, defaultTermCode)
            //terms
            val termCount = reader.readInt()
            for (i in 0..<termCount) {
                val name = reader.readItem()
                val code = reader.readItem()
                val summaryAvgMark = reader.readItem()
                val lastUpdateTime = reader.readItem().toLong()
                // This layout has no summaryFinalAvgMark item, so the term gets an empty string
                // there.
                val term = Term(TermIdent(name, code), arrayListOf(), summaryAvgMark, "", lastUpdateTime)
                // The term is added to the year before its subjects are read; the subjects are
                // then appended to the same object.
                user.year.terms.add(term)
                val termSubjectCount = reader.readInt()
                for (j in 0..<termSubjectCount) {
                    val termSubject = TermSubject(reader.readItem(), reader.readItem(), reader.readItem(), arrayListOf())
                    term.subjects.add(termSubject)
                    // The marks line is read whole, not as an item. Blank pieces from split are
                    // skipped, so an empty line yields no marks.
                    val markString = reader.readLine()
                    val marks = markString.split("/")
                    for (mark in marks) {
                        if (mark.isNotBlank()) termSubject.marks.add(mark)
                    }
                }
            }
            return user
        }
        // Layout 3 matches layout 2 but stores summaryFinalAvgMark right after summaryAvgMark.
        3 -> {
            val user = User("", "", "", "",false, Diary(arrayListOf()), Year(null, arrayListOf()))
            user.username = reader.readItem()
            user.password = reader.readItem()
            user.name = reader.readItem()
            reader.readItem() //устаревшее поле
            user.cookies = reader.readItem()
            //diary
            val dayCount = reader.readInt()
            for (i in 0..<dayCount) {
                val day = Day(arrayListOf(), Date(reader.readItem()))
                day.lastUpdateTime = reader.readItem().toLong()
                val subjectCount = reader.readInt()
                for (j in 0..<subjectCount) {
                    val name = reader.readItem()
                    val homework = reader.readItem()
                    val commentary = reader.readItem()
                    val startTime = reader.readItem()
                    val endTime = reader.readItem()
                    val subject = Subject(startTime, endTime, arrayListOf(), commentary, name, homework)
                    val markCount = reader.readInt()
                    for (k in 0..<markCount) {
                        subject.marks.add(Subject.Mark(reader.readItem(), reader.readItem()))
                    }
                    day.subjects.add(subject)
                }
                user.diary.days.add(day)
            }
            //«текущая» четверть данного юзера
            val defaultTermName = reader.readItem()
            val defaultTermCode = reader.readItem()
            if (defaultTermName != "" && defaultTermCode != "") user.year.defaultTerm = TermIdent(defaultTermName, defaultTermCode)
            //terms
            val termCount = reader.readInt()
            for (i in 0..<termCount) {
                val name = reader.readItem()
                val code = reader.readItem()
                val summaryAvgMark = reader.readItem()
                val summaryFinalAvgMark = reader.readItem()
                val lastUpdateTime = reader.readItem().toLong()
                val term = Term(TermIdent(name, code), arrayListOf(), summaryAvgMark, summaryFinalAvgMark, lastUpdateTime)
                user.year.terms.add(term)
                val termSubjectCount = reader.readInt()
                for (j in 0..<termSubjectCount) {
                    val termSubject = TermSubject(reader.readItem(), reader.readItem(), reader.readItem(), arrayListOf())
                    term.subjects.add(termSubject)
                    val markString = reader.readLine()
                    val marks = markString.split("/")
                    for (mark in marks) {
                        if (mark.isNotBlank()) termSubject.marks.add(mark)
                    }
                }
            }
            return user
        }
        // Layout 4 matches layout 3 and adds the custom mark-advice entries after the terms.
        4 -> {
            val user = User("", "", "", "", false, Diary(arrayListOf()), Year(null, arrayListOf()))
            user.username = reader.readItem()
            user.password = reader.readItem()
            user.name = reader.readItem()
            reader.readItem() //устаревшее поле
            user.cookies = reader.readItem()
            //diary
            val dayCount = reader.readInt()
            for (i in 0..<dayCount) {
                val day = Day(arrayListOf(), Date(reader.readItem()))
                day.lastUpdateTime = reader.readItem().toLong()
                val subjectCount = reader.readInt()
                for (j in 0..<subjectCount) {
                    val name = reader.readItem()
                    val homework = reader.readItem()
                    val commentary = reader.readItem()
                    val startTime = reader.readItem()
                    val endTime = reader.readItem()
                    val subject = Subject(startTime, endTime, arrayListOf(), commentary, name, homework)
                    val markCount = reader.readInt()
                    for (k in 0..<markCount) {
                        subject.marks.add(Subject.Mark(reader.readItem(), reader.readItem()))
                    }
                    day.subjects.add(subject)
                }
                user.diary.days.add(day)
            }
            //«текущая» четверть данного юзера
            val defaultTermName = reader.readItem()
            val defaultTermCode = reader.readItem()
            if (defaultTermName != "" && defaultTermCode != "") user.year.defaultTerm = TermIdent(defaultTermName, defaultTermCode)
            //terms
            val termCount = reader.readInt()
            for (i in 0..<termCount) {
                val name = reader.readItem()
                val code = reader.readItem()
                val summaryAvgMark = reader.readItem()
                val summaryFinalAvgMark = reader.readItem()
                val lastUpdateTime = reader.readItem().toLong()
                val term = Term(TermIdent(name, code), arrayListOf(), summaryAvgMark, summaryFinalAvgMark, lastUpdateTime)
                user.year.terms.add(term)
                val termSubjectCount = reader.readInt()
                for (j in 0..<termSubjectCount) {
                    val termSubject = TermSubject(reader.readItem(), reader.readItem(), reader.readItem(), arrayListOf())
                    term.subjects.add(termSubject)
                    val markString = reader.readLine()
                    val marks = markString.split("/")
                    for (mark in marks) {
                        if (mark.isNotBlank()) termSubject.marks.add(mark)
                    }
                }
            }
            //markAdvice
            val markAdviceCustomSubjectCount = reader.readInt()
            for (i in 0..<markAdviceCustomSubjectCount) {
                val subject = reader.readItem()
                val mark = reader.readDouble()
                // Entries go into the map by subject name, so a name repeated in the stream keeps
                // its last mark.
                user.markAdviceCustomMarks[subject] = mark
            }
            return user
        }
        // Layout 5 is the one saveUserToFile writes: the obsolete item after name is gone and
        // lastTermListUpdateTime follows cookies; otherwise it matches layout 4.
        5 -> {
            val user = User("", "", "", "", false, Diary(arrayListOf()), Year(null, arrayListOf()))
            user.username = reader.readItem()
            user.password = reader.readItem()
            user.name = reader.readItem()
            user.cookies = reader.readItem()
            // Only this layout restores lastTermListUpdateTime; the other branches leave whatever
            // the User constructor set.
            user.lastTermListUpdateTime = reader.readItem().toLong()
            //diary
            val dayCount = reader.readInt()
            for (i in 0..<dayCount) {
                val day = Day(arrayListOf(), Date(reader.readItem()))
                day.lastUpdateTime = reader.readItem().toLong()
                val subjectCount = reader.readInt()
                for (j in 0..<subjectCount) {
                    val name = reader.readItem()
                    val homework = reader.readItem()
                    val commentary = reader.readItem()
                    val startTime = reader.readItem()
                    val endTime = reader.readItem()
                    val subject = Subject(startTime, endTime, arrayListOf(), commentary, name, homework)
                    val markCount = reader.readInt()
                    for (k in 0..<markCount) {
                        subject.marks.add(Subject.Mark(reader.readItem(), reader.readItem()))
                    }
                    day.subjects.add(subject)
                }
                user.diary.days.add(day)
            }
            //«текущая» четверть данного юзера
            val defaultTermName = reader.readItem()
            val defaultTermCode = reader.readItem()
            if (defaultTermName != "" && defaultTermCode != "") user.year.defaultTerm = TermIdent(defaultTermName, defaultTermCode)
            //terms
            val termCount = reader.readInt()
            for (i in 0..<termCount) {
                val name = reader.readItem()
                val code = reader.readItem()
                val summaryAvgMark = reader.readItem()
                val summaryFinalAvgMark = reader.readItem()
                val lastUpdateTime = reader.readItem().toLong()
                val term = Term(TermIdent(name, code), arrayListOf(), summaryAvgMark, summaryFinalAvgMark, lastUpdateTime)
                user.year.terms.add(term)
                val termSubjectCount = reader.readInt()
                for (j in 0..<termSubjectCount) {
                    val termSubject = TermSubject(reader.readItem(), reader.readItem(), reader.readItem(), arrayListOf())
                    term.subjects.add(termSubject)
                    val markString = reader.readLine()
                    val marks = markString.split("/")
                    for (mark in marks) {
                        if (mark.isNotBlank()) termSubject.marks.add(mark)
                    }
                }
            }
            //markAdvice
            val markAdviceCustomSubjectCount = reader.readInt()
            for (i in 0..<markAdviceCustomSubjectCount) {
                val subject = reader.readItem()
                val mark = reader.readDouble()
                user.markAdviceCustomMarks[subject] = mark
            }
            return user
        }
        else -> {
            // Covers unknown layout numbers and the -1 of an empty stream; nothing after the
            // number is consumed.
            return null
        }
    }
}
