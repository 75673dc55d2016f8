package com.alrara.school.diary

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.repository.network.loadSmallDiary
import com.alrara.school.diary.repository.result.UserUpdateResult
import com.alrara.school.diary.repository.service.DiaryNotification
import com.alrara.school.diary.ui.adapter.base.StatelessFragmentPagerAdapter
import com.alrara.school.diary.ui.view.NonScrollingRecyclerView
import com.alrara.school.diary.ui.view.ViewPagerExtraView
import com.alrara.school.diary.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnusedCallsTest {
    @Test
    fun smallDiaryIsLoadedAndParsed() {
        startHost()
        val diary = loadSmallDiary(logIn("ivanov", "ivanov123").cookies)!!
        // Fifteen days, from a week before today to a week after.
        assertEquals((-7..7).map { Date.currentWithOffset(it) }, diary.days.map { it.date })
        val today = diary.days.first { it.date == Date.current() }.subjects.take(2).map { "${it.name}|${it.homework}|${it.marks}" }
        assertEquals(listOf("Математика|№ 245, 247 (стр. 61)|5 4", "Русский язык|Упр. 110, выучить правило|"), today)
        assertNull(loadSmallDiary("DNSID=expired")) // the site answers with its logon page
    }

    @Test
    fun diaryNotificationPostsOnePerUpdate() {
        val user = User("Иванов", "ivanov", "ivanov123", "", diary = Diary(ArrayList()), year = Year(null, ArrayList()))
        val notifier = DiaryNotification(globalContext)
        // Both a successful and a failed update post a notification, with ids 0 and 1.
        notifier.onUserUpdated(UserUpdateResult(user, true, user.diary))
        notifier.onUserUpdated(UserUpdateResult(user, false, user.diary))
        val manager = shadowOf(globalContext.getSystemService(NotificationManager::class.java))
        val title = globalContext.getString(R.string.diary_notification_title)
        for (id in 0..1) {
            val n = manager.getNotification(id)
            // The title and text are the same whether or not the update succeeded.
            assertEquals("$title FailFish", "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            // A tap opens MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test
    fun pagersAndListViews() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        val names = listOf("Понедельник", "Вторник", "Среда")
        val dayPager = ViewPager(activity)
        // ViewPagerExtraView reads its labels through ExtraText, so the adapter must implement it.
        dayPager.adapter = object : PagerAdapter(), ViewPagerExtraView.ExtraText {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, item: Any) = view == item
            override fun instantiateItem(container: ViewGroup, position: Int) = View(activity).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            override fun getExtraText(pos: Int) = names[pos]
            override fun getExtraTextCount() = 3
        }
        val extra = ViewPagerExtraView(activity)
        assertThrows(IllegalArgumentException::class.java) { extra.setupWithViewPager(ViewPager(activity)) } // no adapter yet
        extra.setupWithViewPager(dayPager)

        // A fragment pager's container needs a view id before its pages can be added.
        val fragmentPager = ViewPager(activity).apply { id = View.generateViewId() }
        fragmentPager.adapter = object : StatelessFragmentPagerAdapter(activity.supportFragmentManager) {
            override fun getCount() = 3
            override fun getItem(position: Int) = Fragment().apply { arguments = bundleOf("page" to position) }
        }
        val list = NonScrollingRecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 40
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(activity)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = "$position" }
        }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT; each view is 100 px high.
            for (view in listOf(extra, dayPager, fragmentPager, list)) addView(view, LinearLayout.LayoutParams(-1, 100))
        })
        // visible() lays the views out, so extra.width below is not zero.
        controller.start().resume().visible()

        val drawn = {
            val texts = ArrayList<String>()
            extra.draw(object : android.graphics.Canvas() {
                // Records x in halves of the width: 1 from the centre to the right edge, 2 from
                // the right edge on. For example, x = 50 of 100 gives 1.
                override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) { texts += "$text@${(x / extra.width * 2).toInt()}" }
            })
            texts
        }
        assertEquals(listOf("Понедельник@1", "@2"), drawn()) // centred, nothing next before a scroll
        dayPager.setCurrentItem(1, false)
        assertEquals(listOf("Вторник@1", "Среда@2"), drawn())
        dayPager.setCurrentItem(2, false)
        // On the last page the next label is empty.
        assertEquals(listOf("Среда@1", "@2"), drawn())
        // another view set up on another pager follows that pager's new adapter
        val otherPager = ViewPager(activity).apply { adapter = dayPager.adapter }
        val other = ViewPagerExtraView(activity).apply { setupWithViewPager(otherPager) }
        // The adapter is replaced after setup; the view must pick up the new one.
        otherPager.adapter = object : PagerAdapter(), ViewPagerExtraView.ExtraText {
            override fun getCount() = 1
            override fun isViewFromObject(view: View, item: Any) = view == item
            override fun getExtraText(pos: Int) = "Четверг"
            override fun getExtraTextCount() = 1
        }
        assertEquals("Четверг", other.dateAdapter.getExtraText(0))

        // The main looper is idled first so that pending fragment transactions run.
        val pages = {
            shadowOf(Looper.getMainLooper()).idle()
            activity.supportFragmentManager.fragments.map { "${it.requireArguments().getInt("page")} ${it.lifecycle.currentState}" }.sorted()
        }
        // Only the current page is resumed; its neighbour is created and started.
        assertEquals(listOf("0 ${Lifecycle.State.RESUMED}", "1 ${Lifecycle.State.STARTED}"), pages())
        fragmentPager.setCurrentItem(2, false)
        // Page 0, now two away, is removed rather than kept.
        assertEquals(listOf("1 ${Lifecycle.State.STARTED}", "2 ${Lifecycle.State.RESUMED}"), pages())

        // Forty rows exceed the 100 px height, yet this list reports it can't scroll.
        assertFalse(list.canScrollVertically(1))
        val time = SystemClock.uptimeMillis()
        // Starts a drag that moves up by 80 px in the next event.
        list.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 90f, 0))
        // The list never takes the drag for itself.
        assertFalse(list.onInterceptTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10f, 10f, 0)))
        controller.pause().stop().destroy()
    }
}
