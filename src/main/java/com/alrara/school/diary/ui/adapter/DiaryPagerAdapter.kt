/*
 * Shows the diary one day per page in a pager with Int.MAX_VALUE pages. Each bind turns its
 * position into a date offset from the middle page, fetches or creates that Day and starts an
 * update if it is stale. It then fills the page's subject list, date chip and share chip. Binding
 * registers two listeners per holder with the shared diaryStorage and records them in this
 * adapter's own lists. onViewRecycled removes one holder's pair, while cleanupListeners removes
 * every recorded listener from storage at once.
 */
package com.alrara.school.diary.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrara.school.diary.DiaryStorage
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.data.Day
import com.alrara.school.diary.data.DayOfWeek
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.prefs
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.view.DividerViewExceptLast
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getCalendarDayOfWeekString
import com.google.android.material.chip.Chip
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

class DiaryPagerAdapter(val diary: Diary, val user: User, val context: Context, val fragment: DiaryFragment) : RecyclerView.Adapter<DiaryPagerAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Loaded once and shared by the divider decoration of every page.
     */
    val dividerDrawable = ContextCompat.getDrawable(context, R.drawable.custom_divider)

    /**
     * These lists record every listener this adapter has added to diaryStorage, so
     * cleanupListeners can detach them even for holders that were never recycled.
     */
    val updateDayResultCallbacks = arrayListOf<(DiaryStorage.UpdateDayResult) -> Unit>()
    val dayUpdatingStateCallbacks = arrayListOf<(Day) -> Unit>()

    /**
     * Shared by each page's inner RecyclerView, so subject row views can be reused across pages.
     */
    val recyclerViewPool = RecyclerView.RecycledViewPool()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val time = System.currentTimeMillis()
        // The middle position of the endless pager corresponds to today
        val day = diary.getOrCreateDay(getDateForPosition(position - (Integer.MAX_VALUE / 2)))
        println("getDay took " + (System.currentTimeMillis() - time))
        val bindTime = System.currentTimeMillis()
        // Stale days start a storage update as soon as they are bound; the outcome comes back
        // through the listeners registered further down.
        if (day.needToUpdate()) {
            diaryStorage.updateDay(day, user)
        }
        // A new DayAdapter is made on each bind and captured by the result listener below, so a
        // successful update refreshes exactly this page's list.
        val adapter = DayAdapter(day)
        val recyclerView = holder.recylerView
        recyclerView.setRecycledViewPool(recyclerViewPool)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context).apply {
            orientation = RecyclerView.VERTICAL
        }
        // The decoration is added on the first bind of this holder only; a rebound holder keeps it.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerViewExceptLast(dividerDrawable!!, recyclerView.context))
        recyclerView.adapter = adapter
        // The inner list then does not dispatch nested scroll events to the views around it.
        recyclerView.isNestedScrollingEnabled = false
        holder.chip.setOnClickListener {
            fragment.openDatePicker(day.date)
        }
        // The date string is followed by four spaces and the weekday name; the text is parsed as
        // HTML so the <b> tag renders as bold.
        holder.chip.text = HtmlCompat.fromHtml(
            "${day.date.toNormalDateString()}    <b>${getCalendarDayOfWeekString(day.date.getCalendar().get(Calendar.DAY_OF_WEEK))}</b>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // Converts 8dp to pixels, e.g. a density of 2.0 gives 16px.
        val radiusPx = 8 * context.resources.displayMetrics.density // 8dp
        // All corners are rounded except the bottom-right one, which is cut with the same radius.
        holder.chip.shapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, radiusPx)
            .setBottomRightCorner(CornerFamily.CUT, radiusPx)
            .build()

        // Builds text such as "date, weekday:\n1) name: homework\n2) name: -", using "-" for blank
        // homework.
        holder.shareChip.setOnClickListener {
            var text = ""
            text += day.date.toNormalDateString()
            text += ", "
            text += DayOfWeek.fromCalendar(day.date.getCalendar())
            text += ":\n"
            day.subjects.forEachIndexed { i, subject ->
                text += (i + 1).toString()
                text += ") "
                text += subject.name
                text += ": "
                if (subject.homework.isBlank()) text += "-"
                else text += subject.homework
                text += "\n"
            }
            text += "\n"
            // Drops the extra blank line and the last subject's newline, so the shared text ends
            // on the last entry.
            text = text.trimEnd()
            ShareCompat.IntentBuilder.from(fragment.requireActivity())
                .setType("text/plain")
                .setText(text)
                .setChooserTitle(R.string.send_by)
                .startChooser()
        }

        // Restores the spinner from the day's current state, because a rebound page may show a day
        // whose update is already running.
        holder.scrollRefresh.isRefreshing = day.isUpdating.get()
        holder.scrollRefresh.setOnRefreshListener {
            // A pull during a running update starts no second update; the spinner keeps following
            // the day's state.
            if (!day.isUpdating.get()) {
                diaryStorage.updateDay(day, user)
            }
        }
        // Storage calls every registered listener for every day's result, so each page's listener
        // ignores results for other days.
        holder.dayUpdateListener = {
            if (it.day == day) {
                if (it.success) {
                    adapter.dayWasUpdated()
                } else if (it.errorMessage.isNotBlank() && !prefs.getBoolean("hide_load_errors", false)) {
                    // When the fragment has no activity, nothing is shown.
                    fragment.activity?.let { activity ->
                        Snackbar.make(activity.findViewById(android.R.id.content), it.errorMessage, Snackbar.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
        holder.dayUpdatingStateListener = {
            if (it == day) {
                holder.scrollRefresh.isRefreshing = day.isUpdating.get()
            }
        }
        // Registered on every bind; onViewRecycled removes the same lambda instances before the
        // holder is bound again.
        diaryStorage.updateDayResultCallbacks.add(holder.dayUpdateListener!!)
        diaryStorage.dayUpdatingStateCallbacks.add(holder.dayUpdatingStateListener!!)

        updateDayResultCallbacks.add(holder.dayUpdateListener!!)
        dayUpdatingStateCallbacks.add(holder.dayUpdatingStateListener!!)

        println("Bind: " + day.date.toString() + " took " + (System.currentTimeMillis() - bindTime))
    }

    /**
     * Removes listeners from storage only; this adapter's own lists keep their entries.
     */
    fun cleanupListeners() {
        diaryStorage.updateDayResultCallbacks.removeAll(updateDayResultCallbacks)
        diaryStorage.dayUpdatingStateCallbacks.removeAll(dayUpdatingStateCallbacks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val time = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.list_page, parent, false)
        val holder = ViewHolder(view)
        // The refresh colour is set once per holder, when it is created.
        holder.scrollRefresh.setColorSchemeColors(fragment.themeColor)
        println("createViewHolder took " + (System.currentTimeMillis() - time))
        return holder
    }

    /**
     * Removes the exact lambda instances registered at bind, from both this adapter's lists and
     * storage, then clears the fields so the next bind installs fresh ones.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        updateDayResultCallbacks.remove(holder.dayUpdateListener!!)
        dayUpdatingStateCallbacks.remove(holder.dayUpdatingStateListener!!)
        diaryStorage.dayUpdatingStateCallbacks.remove(holder.dayUpdatingStateListener!!)
        diaryStorage.updateDayResultCallbacks.remove(holder.dayUpdateListener!!)
        holder.dayUpdatingStateListener = null
        holder.dayUpdateListener = null
    }

    /**
     * Such a large count lets the user page far in both directions from the middle page.
     */
    override fun getItemCount() = Int.MAX_VALUE

    companion object {
        /**
         * Receives the already shifted offset: position 1073741823 (Int.MAX_VALUE / 2) gives
         * offset 0, and position 1073741824 gives offset 1.
         */
        fun getDateForPosition(position: Int): Date {
            return Date.currentWithOffset(position)
        }
    }

    /**
     * Besides its views, the holder keeps the listener pair currently registered for its page;
     * both fields are null between recycling and the next bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val recylerView: RecyclerView = view.findViewById(R.id.listPageRecyclerView)
        val scrollRefresh: SwipeRefreshLayout = view.findViewById(R.id.listPageScrollRefresh)
        val chip: Chip = view.findViewById(R.id.dayChip)
        val shareChip: Chip = view.findViewById(R.id.shareChip)
        var dayUpdateListener: ((DiaryStorage.UpdateDayResult) -> Unit)? = null
        var dayUpdatingStateListener: ((Day) -> Unit)? = null
    }
}
