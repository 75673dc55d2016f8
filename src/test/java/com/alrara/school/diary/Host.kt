package com.alrara.school.diary

import android.os.Looper
import android.os.SystemClock
import androidx.startup.InitializationProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.rules.ExternalResource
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
    // The authority must match the manifest's provider, which androidx startup names
    // "<applicationId>.androidx-startup".
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.alrara.school.diary.androidx-startup")
}

/** Starts the host, then MainActivity as the launcher does. */
fun launch(): ActivityController<MainActivity> {
    startHost()
    // setup() runs create, start, postCreate, resume and visible, as a launcher start would.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** What a pull on the refresh layout ends in: its listener (the library keeps it in a package field). */
fun SwipeRefreshLayout.pull() = SwipeRefreshLayout::class.java.getDeclaredField("mListener").run {
    // The field name is the library's own, so a library update can rename it and make this throw
    // NoSuchFieldException.
    isAccessible = true
    (get(this@pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Runs the main looper until [done] holds, while the app's worker threads go on; fails after [seconds]. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    // For 20 s the end is now plus 20,000,000,000 ns; the Long factor keeps the product from
    // overflowing Int.
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The time check comes after done(), so a condition met on the last round still passes.
        if (System.nanoTime() > end) throw AssertionError("not reached in $seconds s")
        Thread.sleep(20)
    }
}

/**
 * Holds each test, as it ends, until the storage runs no load (day, term or term list) and has no
 * save pending: diaryStorage lives as long as the test JVM, and a load left running would write
 * into the next test's files.
 */
class StorageSettles : ExternalResource() {
    /**
     * ExternalResource runs after() even when the test fails, so a failed test leaves no load
     * behind.
     */
    override fun after() = waitForStorage()
}

/**
 * Waits until the storage runs no load and has no save pending. The update thread is checked
 * first: once it waits, no load calls save() any more.
 */
fun waitForStorage() = waitUntil { waiting("updateThreadProc") && diaryStorage.updateRequests.isEmpty() && !diaryStorage.needToSave.get() && waiting("saveThreadProc") }

/** Every thread running the storage's [proc] waits in the proc itself: on its lock or semaphore, not in a load or a write. */
private fun waiting(proc: String) = Thread.getAllStackTraces().all { (thread, stack) ->
    val frame = stack.firstOrNull { it.className == DiaryStorage::class.java.name && it.methodName == proc } ?: return@all true
    // stack.first cannot throw here, because the frame for proc is itself in a com.alrara. class.
    thread.state == Thread.State.WAITING && stack.first { it.className.startsWith("com.alrara.") } == frame
}
