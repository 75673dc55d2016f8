/*
 * Keeps the in-memory list of diary users and runs two endless background threads that the
 * constructor starts: one processes queued update requests, and the other writes changed users to
 * app-private files. Callers queue work with updateDay, updateTerm or updateTermList, which push a
 * request and wake the update thread through updateRequestLock. The update thread loads data over
 * the network and retries once after a fresh login. It writes results into the Day, Term or User
 * under the user's monitor, marks the user dirty and calls save(). save() only raises needToSave
 * and releases a permit, so the writing happens later on the save thread. Every listener in the
 * callback lists is invoked through mainHandler, which must be assigned before the first request
 * is processed.
 */
package com.alrara.school.diary

import android.content.Context.MODE_PRIVATE
import android.os.Handler
import com.alrara.school.diary.data.Day
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.TermIdent
import com.alrara.school.diary.data.deepCompare
import com.alrara.school.diary.user.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class DiaryStorage {
    /**
     * Replaced as a whole by readFromDisk when a saved order is applied; the save thread iterates
     * it on every pass.
     */
    var users = ArrayList<User>()
    /**
     * Used as a stack: push and pop both work on the head, so the most recently queued request is
     * handled first. Push and pop are guarded by this deque's own monitor.
     */
    var updateRequests = ArrayDeque<UpdateRequest>()
    /**
     * Used only for wait/notifyAll between the update methods and the update thread; the queue
     * itself is not guarded by it.
     */
    val updateRequestLock = Object()
    /**
     * Invoked on the main handler once a day or term request finishes, whether it succeeded or
     * failed.
     */
    val updateDayResultCallbacks = ArrayList<(UpdateDayResult) -> Unit>()
    val updateTermResultCallbacks = ArrayList<(UpdateTermResult) -> Unit>()

    /**
     * Each listener is called twice per request: once when work starts, and once after isUpdating
     * has been cleared, so it can read the flag to tell the two calls apart.
     */
    val dayUpdatingStateCallbacks = ArrayList<(Day) -> Unit>()
    val termUpdatingStateCallbacks = ArrayList<(Term) -> Unit>()

    /**
     * Every callback is posted here from the update thread, so it must be set before the first
     * request is processed.
     */
    lateinit var mainHandler: Handler

    var diaryNotificationCallback: ((changes: List<UserChange>) -> Unit)? = null
    /**
     * A day request whose day equals this value (by Day's equals) is dropped by the update thread.
     */
    var notificationLoaderLoadingDay: Day? = null

    /**
     * Pairs a user with the changes found in that user's days; it is the argument type of
     * diaryNotificationCallback.
     */
    class UserChange(val user: User, val dayChanges: List<DayChange>)

    /**
     * needToSave says whether there is work, and the semaphore only wakes the save thread. The
     * semaphore starts with one permit, so the first pass runs at once, finds the flag false and
     * blocks again.
     */
    val needToSave = AtomicBoolean(false)
    val saveSemaphore = Semaphore(1)

    /**
     * thread(true) starts each thread immediately as a non-daemon thread; neither loop ever
     * returns.
     */
    init {
        thread(true) { updateThreadProc() }
        thread(true) { saveThreadProc() }
    }

    fun saveThreadProc() {
        while (true) {
            saveSemaphore.acquire()
            // Extra permits are dropped before the flag is read, so several save() calls that were
            // already handled do not cause empty passes, and a save() after the drain keeps its
            // permit.
            saveSemaphore.drainPermits()
            if (!needToSave.get()) {
                continue
            }
            // Cleared before writing, so a save() made while this pass runs sets the flag again
            // and leaves a permit for another pass.
            needToSave.set(false)
            println("Saving diary..")
            val timeStart = System.currentTimeMillis()

            try {
                // Сохранение каждого пользователя
                for (user in users) {
                    // The dirty flag is cleared before the write, so a change marked during the
                    // write makes the next pass write the user again.
                    if (user.isDirty) { // При обновлении у каждого пользователя выставляется флаг "грязный"
                        user.isDirty = false

                        // Здесь файл открывается с .new расширеним.
                        // В файле записываются данные.
                        // В случае успеха файл переименовывается обратно в .user
                        val s = OutputStreamWriter(
                            globalContext.openFileOutput(user.username + ".new.user", MODE_PRIVATE),
                            Charsets.UTF_8
                        ).buffered()
                        // Writing into a .new.user file and renaming only afterwards leaves the
                        // previous .user file whole if the write is cut off. readFromDisk skips
                        // the leftover temporary file.
                        saveUserToFile(user, s)
                        s.flush()
                        s.close()
                        val oldFile = globalContext.getFileStreamPath(user.username + ".new.user")
                        val newFile = globalContext.getFileStreamPath(user.username + ".user")
                        oldFile.renameTo(newFile)
                    }
                }

                // Сохранение списка пользователей и их порядка
                // Здесь файл открывается с .new расширеним.
                // В файле записываются данные.
                // В случае успеха файл переименовывается обратно в .order
                val s =
                    OutputStreamWriter(globalContext.openFileOutput("users.order.new", MODE_PRIVATE), Charsets.UTF_8).buffered()
                // Layout read back by readFromDisk: version 1, the user count, then one username
                // per user in list order.
                s.writeInt(1)
                s.writeInt(users.size)
                for (user in users) {
                    s.writeItem(user.username)
                }
                s.close()
                val oldFile = globalContext.getFileStreamPath("users.order.new")
                val newFile = globalContext.getFileStreamPath("users.order")
                oldFile.renameTo(newFile)
            } catch (e: Exception) {
                println("Failed to save diary: ${e}")
                e.printStackTrace()

                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(e)
                crashlytics.sendUnsentReports()
            }
            val timeEnd = System.currentTimeMillis()
            println("Saved diary. Took ${timeEnd - timeStart} ms")
        }
    }

    /**
     * The update thread dispatches on the subclass with is-checks; a request of any other subclass
     * is popped and ignored.
     */
    abstract class UpdateRequest(val user: User)

    class UpdateDayRequest(val day: Day, user: User) : UpdateRequest(user)
    class UpdateTermRequest(val term: Term, user: User) : UpdateRequest(user)
    // Request to get the current term list (not to get terms themself)
    class UpdateTermListRequest(user: User) : UpdateRequest(user)
    /**
     * errorMessage receives the loader's errorString, which can be empty on success.
     */
    class UpdateDayResult(
        val day: Day,
        val user: User,
        val success: Boolean,
        var errorMessage: String = ""
    )

    class UpdateTermResult(
        val term: Term,
        val user: User,
        val success: Boolean,
        var errorMessage: String = ""
    )


    /**
     * The flag is set before the permit is released, so the save thread always sees it as true
     * after it wakes.
     */
    fun save() {
        needToSave.set(true)
        saveSemaphore.release()
    }

    /**
     * Rebuilds users from the files in the app's files directory, then applies the saved order if
     * it fits.
     */
    fun readFromDisk() {
        try {
            users.clear()
            val order = ArrayList<String?>()
            // A .new.user temporary file left by an interrupted save is skipped; the user's last
            // complete .user file is loaded instead.
            for (f in globalContext.filesDir.listFiles()!!) {
                if (f.extension == "user" && !f.name.endsWith(".new.user")) {
                    println("Load user from file: ${f.name}")
                    users.add(
                        f.inputStream().reader().buffered().use { readUserFromFile(it) } ?: continue
                    )
                } else if (f.extension == "order") {
                    val s = f.inputStream().reader().buffered()
                    val version = s.readInt()
                    // With any other version the order list stays empty, so the users keep
                    // directory-listing order.
                    if (version == 1) {

                        val count = s.readInt()
                        for (i in 0 until count)
                            order.add(s.readItem())
                    }
                    s.close()
                }
            }

            // Apply user order
            val tmpUsers = ArrayList<User>()
            // Order is applied only when the counts match. For example, 3 loaded users and 2 saved
            // names keep listing order. If a saved name has no loaded user, return leaves users in
            // listing order and discards tmpUsers.
            if (order.size == users.size) {
                for (userName in order) {
                    tmpUsers.add(users.find { it.username == userName } ?: return)
                }
                users = tmpUsers
            }

        } catch (e: Exception) {
            println("Failed to load diary: ${e}")
            e.printStackTrace()

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
            try {
                // Отправляем тексты сохраненных файлов
                for (f in globalContext.filesDir.listFiles()!!) {
                    if (f.extension == "user") {
                        crashlytics.log(f.readText())
                    }
                }
            } catch (ignored: Exception) {}
            crashlytics.sendUnsentReports()
        }
    }

    // Это вызывается в отдельном потоке
    fun updateThreadProc() {
        while (true) {
            synchronized(updateRequestLock) {
                // Waits until one of the update methods calls notifyAll after queuing a request. A
                // request queued since the last pass is taken without waiting.
                if (updateRequests.size == 0) updateRequestLock.wait()
            }
            while (updateRequests.size != 0) {
                // The head is the request pushed most recently.
                val request =
                    synchronized(updateRequests) { updateRequests.pop() } // Тут берется первый запрос

                // Locks the request object itself; the user's monitor is taken separately where
                // fields are written.
                synchronized(request) {
                    if (request is UpdateDayRequest) {
                        if (request.day == notificationLoaderLoadingDay) {
                            // Этот день сейчас загружается загрузчиком уведомлений, запрос пропускается
                            continue
                        }
                        // Вызвать обратные вызовы, чтобы обозначить, что день начал обновляться
                        mainHandler.post { dayUpdatingStateCallbacks.forEach { it(request.day) } }

                        // On failure it logs in once with the stored username and password, stores
                        // the new name and cookies, and returns the retry's result as it is. Any
                        // exception becomes a failed result with a generic message.
                        val res = try {
                            // Пытаемся загрузить и разобрать запрашиваемый день
                            val res = loadAndParseDay(request.day.date, request.user.cookies)
                            if (!res.success) { // Если произошла ошибка при загрузки
                                val loginRes = logIn(request.user.username, request.user.password) // Пытаемся повторно залогиниться
                                if (loginRes.success) { // Если это получилось
                                    request.user.name = loginRes.name // Обновляем имя и куки
                                    request.user.cookies = loginRes.cookies
                                    loadAndParseDay(request.day.date, request.user.cookies) // повторно обновляем день
                                } else { // А если не получилось
                                    DayLoadResult(
                                        false,
                                        loginRes.errorMessage
                                    ) // протоколируем ошибку
                                }
                            } else {
                                res
                            }
                        } catch (e: Exception) {
                            DayLoadResult(false, "Неизвестная ошибка")
                        }

                        // Subjects and the timestamp are written under the user's monitor, and the
                        // user is marked dirty so the save thread writes it.
                        if (res.success) {
                            // Пытаемся получить доступ к объекту (блокировать)
                            synchronized(request.user) {
                                // Обновляем день
                                request.day.lastUpdateTime = System.currentTimeMillis()
                                request.day.subjects = res.newSubjects!!
                                request.user.isDirty = true
                            }
                        }
                        // Cleared on success and on failure alike, before the finish callbacks
                        // run.
                        request.day.isUpdating.set(false)
                        val result = UpdateDayResult(
                            request.day,
                            request.user,
                            res.success,
                            res.errorString
                        )
                        // Also called on failure; the user is then not dirty, so only users.order
                        // is rewritten.
                        save()
                        // Вызвать обратные вызовы, чтобы обозначить, что день закончил обновляться (или что не удалось его обновить)
                        mainHandler.post {
                            dayUpdatingStateCallbacks.forEach { it(request.day) }
                            updateDayResultCallbacks.forEach { it(result) }
                        }
                    } else if (request is UpdateTermListRequest) {
                        // The timestamp is set before the login, so a failed attempt also counts
                        // as an update. Unlike the other requests, this one always logs in first.
                        request.user.lastTermListUpdateTime = System.currentTimeMillis()
                        val loginRes =
                            logIn(request.user.username, request.user.password)
                        if (loginRes.success) {
                            request.user.cookies = loginRes.cookies
                            val res =
                                loadAndParseTermsInDefaultTermPage(request.user.cookies)
                            // Пытаемся получить доступ к объекту (блокировать)
                            synchronized(request.user) {
                                if (res.success) {
                                    // A changed default term alone marks the user dirty without
                                    // replacing the term list.
                                    if (res.defaultTermIdent != request.user.year.defaultTerm) {
                                        request.user.isDirty = true
                                        request.user.year.defaultTerm = res.defaultTermIdent
                                    }
                                    // Если список четвертей изменился
                                    if (!deepCompare(
                                            request.user.year.terms.map { it.ident },
                                            res.termIdents!!
                                        )
                                    ) {
                                        // Удаляем все четверти
                                        request.user.year.terms.clear()
                                        // И добавляем в список новые
                                        for (t in res.termIdents)
                                            request.user.year.terms.add(
                                                Term(
                                                    t,
                                                    ArrayList(),
                                                    "",
                                                    "",
                                                    0
                                                )
                                            )
                                        // Помечаем, что данный пользователь изменяемый
                                        request.user.isDirty = true
                                        // Вызвать обратные вызовы, чтобы обозначить, что было изменение с четвертью
                                        mainHandler.post {
                                            // Listeners get a placeholder Term with success false,
                                            // which tells them the term list changed rather than
                                            // reporting a real term.
                                            updateTermResultCallbacks.forEach {
                                                it(
                                                    UpdateTermResult(
                                                        Term(
                                                            TermIdent("54", "1488"),
                                                            ArrayList(),
                                                            "",
                                                            "",
                                                            0
                                                        ), request.user, false
                                                    )
                                                )
                                            }
                                        }
                                        // The save() below is skipped, so the new term list is
                                        // saved here.
                                        save()
                                        continue
                                    }
                                    // Reached only when the term list is unchanged; a failed
                                    // term-page load saves nothing.
                                    save()
                                }
                            }
                        }
                    } else if (request is UpdateTermRequest) {

                        // Вызвать обратные вызовы, чтобы обозначить, что четверть начала обновляться
                        mainHandler.post { termUpdatingStateCallbacks.forEach { it(request.term) } }

                        // Same single relogin-and-retry pattern as the day path; any exception
                        // becomes a failed TermLoadResult.
                        val res = try {
                            var res = loadAndParseTerm(request.term.ident, request.user.cookies)
                            if (!res.success) { // Если произошла ошибка при загрузки
                                val loginRes = logIn(request.user.username, request.user.password)// Пытаемся повторно залогиниться
                                if (loginRes.success) { // Если это получилось
                                    request.user.name = loginRes.name // Обновляем имя и куки
                                    request.user.cookies = loginRes.cookies
                                    res = loadAndParseTerm(request.term.ident, request.user.cookies)
                                } else {
                                    res = TermLoadResult(false, loginRes.errorMessage)
                                }
                            }
                            res
                        } catch (e: Exception) {
                            TermLoadResult(false, "Неизвестная ошибка")
                        }

                        // Пытаемся получить доступ к объекту (блокировать)
                        synchronized(request.user) {
                            if (res.success) {
                                request.term.lastUpdateTime = System.currentTimeMillis()
                                request.term.subjects = res.newTerm!!.subjects
                                request.term.summaryAvgMark = res.newTerm!!.summaryAvgMark
                                request.term.summaryFinalAvgMark = res.newTerm!!.summaryFinalAvgMark
                                request.user.isDirty = true
                            }
                            request.term.isUpdating = false
                        }

                        val result =
                            UpdateTermResult(
                                request.term,
                                request.user,
                                res.success,
                                res.errorString
                            )
                        // As for days, on failure this only rewrites users.order, since the user
                        // was not marked dirty.
                        save()
                        // Вызвать обратные вызовы, чтобы обозначить, что четверть прекратила обновляться (или что не удалось ее обновить)
                        mainHandler.post {
                            termUpdatingStateCallbacks.forEach { it(request.term) }
                            updateTermResultCallbacks.forEach { it(result) }
                        }
                    }
                }
            }
        }
    }

    /**
     * isUpdating is set inside the queue lock right after the push, and the update thread is woken
     * while both monitors are held.
     */
    fun updateDay(day: Day, user: User) {
        synchronized(updateRequests) {
            updateRequests.push(UpdateDayRequest(day, user))
            day.isUpdating.set(true)
            synchronized(updateRequestLock) {
                updateRequestLock.notifyAll()

            }
        }
    }

    /**
     * Unlike updateDay, the flag is set before the request enters the queue.
     */
    fun updateTerm(term: Term, user: User) {
        term.isUpdating = true
        synchronized(updateRequests) {
            updateRequests.push(UpdateTermRequest(term, user))
            synchronized(updateRequestLock) {
                updateRequestLock.notifyAll()
            }
        }
    }

    /**
     * No updating flag exists for this request; lastTermListUpdateTime is set only once the thread
     * handles it.
     */
    fun updateTermList(user: User) {
        synchronized(updateRequests) {
            updateRequests.push(UpdateTermListRequest(user))
            synchronized(updateRequestLock) {
                updateRequestLock.notifyAll()
            }
        }
    }

    /**
     * Only the .user file is deleted here; users.order still lists the name until the next save
     * pass rewrites it.
     */
    fun deleteUser(user: User) {
        users.remove(user)
        globalContext.deleteFile(user.username + ".user")
    }

}
