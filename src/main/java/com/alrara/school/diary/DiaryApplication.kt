/*
 * Sets up the application process when it starts. It initializes analytics, ads and preferences,
 * exposes the app and its context through top-level lateinit globals, loads the shared
 * DiaryStorage from disk and registers showDiaryChangesNotification as its change callback. That
 * callback turns each user's changes into one notification per changed day. The notifications are
 * grouped under a per-user summary, and each one opens MainActivity on that day. At startup, any
 * user whose term list is older than 72 hours gets it refreshed.
 */
package com.alrara.school.diary

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.text.SpannableStringBuilder

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import com.alrara.school.diary.repository.service.DiaryNotification
import com.alrara.school.diary.ui.adapter.cutTeachersName
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.mobile.ads.common.MobileAds

/**
 * These globals are assigned only in onCreate, so reading them earlier throws
 * UninitializedPropertyAccessException.
 */
@SuppressLint("StaticFieldLeak") lateinit var globalContext: Context
lateinit var globalApp: DiaryApplication
lateinit var prefs: SharedPreferences

/**
 * Created when the file's class loads, before onCreate assigns its handler and callback.
 */
val diaryStorage = DiaryStorage()

class DiaryApplication : Application() {

    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var notificationManager: NotificationManagerCompat

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)


        // Creating an extended library configuration.
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(this, config)
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)

        MobileAds.initialize(this) {}

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        globalContext = this
        globalApp = this
        // The handler, the loaded data and the callback are wired in this order before the
        // term-list check below walks diaryStorage.users.
        diaryStorage.mainHandler = Handler(mainLooper)
        diaryStorage.readFromDisk()
        diaryStorage.diaryNotificationCallback = ::showDiaryChangesNotification
        notificationManager = NotificationManagerCompat.from(this)
        // Notification channels exist only from Android O. The id "diary_1" must match the channel
        // id passed to every builder in showDiaryChangesNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val groupName = "Уведомления об оценках"
            val channel = NotificationChannel("diary_1", groupName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // Runs after readFromDisk, so it sees the users loaded from disk.
        maybeUpdateTermLists()

    }

    // Asks storage for a fresh term list for each user whose last update is more than 72 hours
    // old.
    fun maybeUpdateTermLists() {
        for (user in diaryStorage.users) {
            // The window is 1000 × 60 × 60 × 72 = 259,200,000 ms. A user updated 73 hours ago is
            // refreshed; one updated 71 hours ago is skipped.
            if (user.lastTermListUpdateTime < System.currentTimeMillis() - ((1000L * 60L * 60L) * 72L)) {
                diaryStorage.updateTermList(user)
            }
        }
    }

    // Each day notification uses two values from this counter: one as the notification id and the
    // next as the PendingIntent request code. Starting from 0, the first day gets id 0 and request
    // code 1, and the second gets id 2 and request code 3.
    var notificationId = 0
    private var notification: DiaryNotification? = null
    // Builds the notifications for one batch of changes. Users are handled in list order and days
    // in dayChanges order. Each day's text lists its subjects separated by blank lines, with one
    // line per mark.
    fun showDiaryChangesNotification(userChanges: List<DiaryStorage.UserChange>) {
        val color = Color.parseColor("#ff3d00")
        for (u in userChanges) {
            // Changes for a user who is no longer in storage produce no notification.
            if (!diaryStorage.users.contains(u.user)) continue

            // групповое сводное уведомление пользователя
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val summary = NotificationCompat.Builder(this, "diary_1")
                    .setSmallIcon(R.drawable.ic_launcher_white)
                    .setColor(color)
                    .setContentText(u.user.name)
                    .setGroupSummary(true)
                    .setGroup(u.user.username)
                    .setShowWhen(false)
                    .build()
                notificationManager.notify(u.user.username.hashCode(), summary)
            }
            // выводим все дни за раз, но по одному на день
            val hideTeachers = prefs.getBoolean("hide_teachers_name_in_day_subject", true)
            for (dayChange in u.dayChanges) {

                val text = SpannableStringBuilder()
                for ((subjectI, subjectChange) in dayChange.subjectChanges.withIndex()) {
                    if (subjectI != 0) {
                        text.append("\n\n")
                    }
                    text.append(subjectChange.name)
                    text.append(":  ")
                    for (m in subjectChange.markChanges) {
                        text.append("\n")
                        // A null oldMark means the mark is new and is shown as the bold value plus
                        // its description. Otherwise the line reads "old description -> new
                        // description", with both values in bold.
                        if (m.oldMark == null) {
                            // новая оценка
                            text.append(HtmlCompat.fromHtml("<b>${m.newMark.value}</b>", HtmlCompat.FROM_HTML_MODE_COMPACT))
                            text.append(" ")
                            text.append(maybeCutTeachersName(hideTeachers, m.newMark.description))
                            text.append(" ")
                        } else {
                            // изменение оценки
                            text.append(HtmlCompat.fromHtml("<b>${m.oldMark.value}</b>", HtmlCompat.FROM_HTML_MODE_COMPACT))
                            text.append(" ")
                            text.append(maybeCutTeachersName(hideTeachers, m.oldMark.description))
                            text.append(" ")
                            text.append(" -> ")
                            text.append(HtmlCompat.fromHtml("<b>${m.newMark.value}</b>", HtmlCompat.FROM_HTML_MODE_COMPACT))
                            text.append(" ")
                            text.append(maybeCutTeachersName(hideTeachers, m.newMark.description))
                            text.append(" ")
                        }
                    }
                }
                var title = dayChange.date.toNormalDateString()
                val notId = notificationId++

                var l = NotificationCompat.Builder(this, "diary_1")
                    .setSmallIcon(R.drawable.ic_launcher_white)
                    .setColor(color)
                // The user's name is appended to the title only when more than one account is
                // stored. With a single account, the date alone is the title.
                if (diaryStorage.users.size > 1) {
                    title += ", " + u.user.name
                }
                l = l.setContentTitle(title)
                    // setStyle вывод через отдельный пункт дропдауна, setContentText через основную строку уведомления.
                    // Три разных возможных варианта вывода, без setContentText в случае свернутого уведомления
                    // будет показываться заголовок с номером дня и нет подзаголовка с оценками
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                l.setGroup(u.user.username)
                l = l.setShowWhen(false)
                    .setAutoCancel(true)
                // MainActivity receives the username and the day's string form, so the tap can
                // open that user's day.
                val intent = Intent(this, MainActivity::class.java)
                intent.action = "alrara.show_day"
                intent.putExtra("username", u.user.username)
                intent.putExtra("day", dayChange.date.toString())
                // From Android S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
                // added there. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier
                // intent.
                val flag =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                // Intents that differ only in extras count as the same PendingIntent. The unique
                // request code from notificationId++ keeps each day's username and day extras from
                // being overwritten by the next day's.
                l = l.setContentIntent(PendingIntent.getActivity(globalContext, notificationId++, intent, flag))
                notificationManager.notify(notId, l.build())
            }
        }
    }

    // Returns the description shortened by cutTeachersName when cut is true, or unchanged
    // otherwise.
    private fun maybeCutTeachersName(cut: Boolean, description: String): String {
        return if (cut) {
            cutTeachersName(description)
        } else {
            description
        }
    }
}
