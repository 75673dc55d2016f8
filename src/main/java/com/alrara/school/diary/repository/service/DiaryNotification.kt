/*
 * Posts a system notification for each user update result, and tapping it opens MainActivity.
 * onUserUpdated hands fixed text to showNotification and then advances a per-instance counter.
 * Each notification therefore gets a new id instead of replacing the previous one.
 */
package com.alrara.school.diary.repository.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alrara.school.diary.MainActivity
import com.alrara.school.diary.R
import com.alrara.school.diary.repository.result.UserUpdateResult

class DiaryNotification(val context: Context) {

    /**
     * Starts at 0 for every instance, so a second instance reuses the same ids and replaces
     * earlier notifications.
     */
    private var notificationId = 0

    fun onUserUpdated(updateResult: UserUpdateResult) {
        showNotification("FailFish", notificationId)
        notificationId++
    }

    private fun showNotification(text: String, id: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        // Posts to the channel id "default"; the title comes from resources and the body text is
        // shown expanded through BigTextStyle.
        val notification = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.diary_notification_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .build()

        // Tapping the notification launches MainActivity with request code 0 and no flags.
        notification.contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            0
        )

        notificationManager.notify(id, notification)
    }
}
