package com.alrara.school.diary

import android.os.Looper
import android.os.SystemClock
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part that a device does on its own: the real wall clock (Robolectric's starts in
 * 1970), the e-diary site's stand-in, and WorkManager started through the manifest's provider.
 */
fun startHost() {
    SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
    site.EduSiteServer.start()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.alrara.school.diary.androidx-startup")
}

/** Starts the host, then MainActivity as the launcher does. */
fun launch(): ActivityController<MainActivity> {
    startHost()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until [done] holds, while the app's worker threads go on; fails after [seconds]. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) throw AssertionError("not reached in $seconds s")
        Thread.sleep(20)
    }
}
