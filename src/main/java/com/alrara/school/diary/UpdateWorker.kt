package com.alrara.school.diary

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alrara.school.diary.data.Date

import java.util.concurrent.TimeUnit

/**
 * Runs in the background and refreshes every user's last eight days, from seven days ago through
 * today.
 */
class UpdateWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val startTime = System.currentTimeMillis()

        val today = Date.current()

        val updatedUsersChanges = ArrayList<DiaryStorage.UserChange>()

        // Update each user's storage
        for(user in diaryStorage.users) {
            val daysChanges = ArrayList<DayChange>()

            // Update days from a week ago up to today
            var dateUpd = Date.currentWithOffset(-7)
            // Counts days visited, skipped ones included, so i == 0 means only the oldest day of
            // the range.
            var i = 0
            while (dateUpd.beforeOrToday(today)) {
                val dayStorage = user.diary.getOrCreateDay(dateUpd)

                // Skip day if we recently loaded it
                if(!dayStorage.needToUpdate()) {
                    dateUpd++
                    i++
                    continue
                }

                // Skip day if another thread is loading it; otherwise mark it busy in the same step,
                // before the first callback, so listeners see it as loading
                if(!dayStorage.isUpdating.compareAndSet(false, true)) {
                    diaryStorage.notificationLoaderLoadingDay = null
                    dateUpd++
                    i++
                    continue
                }

                diaryStorage.notificationLoaderLoadingDay = dayStorage

                // Notify that the day is updating
                diaryStorage.mainHandler.post{
                    for(callback in diaryStorage.dayUpdatingStateCallbacks) {
                        callback(dayStorage)
                    }
                }

                var result: DayLoadResult
                try {
                    // Try to load
                    result = loadAndParseDay(dayStorage.date, user.cookies)

                    // Unauthorized on the first day, log in and retry once
                    if(!result.success && i == 0) {
                        // Attempt to log in
                        val logInResult = logIn(user.username, user.password)
                        if (logInResult.success) {
                            // Cookie received, update cookie and other data
                            user.name = logInResult.name
                            // New cookies are kept on the user, so later days in this run reuse
                            // the fresh session.
                            user.cookies = logInResult.cookies

                            // Retry
                            result = loadAndParseDay(dayStorage.date, user.cookies)
                        } else {
                            // Couldn't log in, pass
                            result = DayLoadResult(false)
                        }
                    }

                } catch (e: Exception) {
                    // Any exception counts as a failed load, so the busy flag below is still
                    // cleared.
                    result = DayLoadResult(false)
                }

                // Changes are made under the user's lock so subjects, time and flag change
                // together for other threads.
                synchronized(user) {
                    if (result.success) {
                        dayStorage.lastUpdateTime = System.currentTimeMillis()

                        // The change is computed from the old subjects, so it must run before they
                        // are replaced.
                        val dayChange = generateDayChange(dayStorage.date, dayStorage.subjects, result.newSubjects!!)
                        if(dayChange != null) daysChanges.add(dayChange)

                        dayStorage.subjects = result.newSubjects!!
                    }
                    // Note: isUpdating flag is reset
                    // even when updating the day failed
                    dayStorage.isUpdating.set(false)
                }

                val updateDayResult = DiaryStorage.UpdateDayResult(dayStorage, user, result.success)

                // Callbacks fire on the main thread, first with the cleared flag, then with the
                // result.
                diaryStorage.mainHandler.post {
                    for(callback in diaryStorage.dayUpdatingStateCallbacks) {
                        callback(dayStorage)
                    }

                    for(callback in diaryStorage.updateDayResultCallbacks) {
                        callback(updateDayResult)
                    }
                }

                diaryStorage.notificationLoaderLoadingDay = null

                // Try to load next day
                dateUpd++
                i++
            }

            // Users with no changed days are left out, so the notification callback only gets real
            // changes.
            if(!daysChanges.isEmpty())
                updatedUsersChanges.add(DiaryStorage.UserChange(user, daysChanges))

            // Mark storage as dirty
            // because we changed lastUpdateTime and isUpdating variables
            user.isDirty = true
        }

        // Always posted, even with an empty list.
        diaryStorage.mainHandler.post {
            diaryStorage.diaryNotificationCallback?.invoke(updatedUsersChanges)
        }

        diaryStorage.save()

        println("[edu.tatar.ru]: Background update took " + (System.currentTimeMillis() - startTime))

        return Result.success()
    }

    companion object {
        fun startService(context: Context, forceStart: Boolean = false) {
            println("[edu.tatar.ru]: Starting updater")

            // When notifications are off, nothing is scheduled unless forced; existing work is not
            // cancelled here.
            if (!forceStart && !prefs.getBoolean("notifications_enabled", true)) return

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Runs at most hourly and only with a network connection. With the flex equal to the
            // interval, it may run at any time in each hour.
            val updateRequest = PeriodicWorkRequest.Builder(
                UpdateWorker::class.java, 60, TimeUnit.MINUTES, 60, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("update_work", ExistingPeriodicWorkPolicy.KEEP, updateRequest)
        }

        fun stopService(context: Context) {
            WorkManager.getInstance(context)
                .cancelUniqueWork("update_work")
        }
    }
}
