/*
 * Shows one user's diary in two ViewPager2s: an endless day pager centred on today and a pager of
 * the year's terms. Only one pager is visible at a time; a toolbar item swaps them. The user and
 * start date come from the arguments set by newInstance, resolved in onCreate before onCreateView
 * builds the pagers. The accounts dialog lets the user switch, delete and reorder accounts or add
 * a new one, and hands navigation to MainActivity. lastUsername in the companion links saveState
 * on the outgoing fragment to the next newInstance(null, ...).
 */
package com.alrara.school.diary.ui.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alrara.school.diary.MainActivity
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.ui.adapter.DiaryPagerAdapter
import com.alrara.school.diary.ui.adapter.UsersAdapter
import com.alrara.school.diary.ui.adapter.YearPagerAdapter
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getThemeAccentColor
import kotlin.math.roundToInt

val screenshotingMode = false

/**
 * The main screen: a user's day pages and term pages, with a toolbar that reaches accounts,
 * electives and settings.
 */
class DiaryFragment : Fragment() {
    /**
     * Set in onCreate, so it is ready before onCreateView builds the adapters that read it.
     */
    lateinit var user: User
    lateinit var dayPager: ViewPager2
    lateinit var termPager: ViewPager2
    /**
     * Nullable so onDestroyView can call cleanupListeners safely even if no view was built.
     */
    var dayAdapter: DiaryPagerAdapter? = null
    var yearAdapter: YearPagerAdapter? = null

    val themeColor: Int
        get() = requireContext().getThemeAccentColor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolved here, not in newInstance: MainActivity calls saveState on the old fragment only
        // after newInstance has returned.
        val username = requireArguments().getString("username") ?: lastUsername
        // A missing or unknown username falls back to the first stored user; first() throws if no
        // users are stored.
        user = diaryStorage.users.firstOrNull { it.username == username } ?: diaryStorage.users.first()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.diary_fragment, container, false)
        val mainActivity = requireActivity() as MainActivity

        dayPager = view.findViewById(R.id.diaryDayPager)
        dayAdapter = DiaryPagerAdapter(user.diary, user, requireContext(), this)
        dayPager.adapter = dayAdapter
        // The date travels as a string and is rebuilt with Date(String); with no date argument the
        // pager opens on today.
        val date = requireArguments().getString("date")?.let { Date(it) } ?: Date.current()
        dayPager.setCurrentItem(positionForDate(date), false)

        termPager = view.findViewById(R.id.diaryTermPager)
        val yearAdapter = YearPagerAdapter(user.year, user, requireContext(), childFragmentManager, this)
        this.yearAdapter = yearAdapter
        termPager.adapter = yearAdapter
        // indexOfFirst returns -1 when no term matches currentTerm, and coerceAtLeast(0) turns
        // that into the first page.
        termPager.setCurrentItem(yearAdapter.terms.indexOfFirst { it.ident == yearAdapter.currentTerm }.coerceAtLeast(0), false)

        view.findViewById<Toolbar>(R.id.diaryToolbar).apply {
            title = user.name
            inflateMenu(R.menu.diary)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.diaryMenuTerms -> {
                        // The item's title then names the view it will switch back to: "Дни" while
                        // terms show, "Четверти" while days show.
                        val showTerms = dayPager.visibility == View.VISIBLE
                        dayPager.visibility = if (showTerms) View.GONE else View.VISIBLE
                        termPager.visibility = if (showTerms) View.VISIBLE else View.GONE
                        item.title = if (showTerms) "Дни" else "Четверти"
                    }
                    R.id.diaryMenuAccounts -> showAccounts()
                    R.id.diaryMenuElectives -> mainActivity.showElectives(user)
                    R.id.diaryMenuSettings -> mainActivity.showSettings()
                }
                // Returning true marks every menu click as handled, known item or not.
                true
            }
        }
        return view
    }

    override fun onDestroyView() {
        // Listeners are cleared before super so the adapters stop updating views that are being
        // torn down.
        dayAdapter?.cleanupListeners()
        yearAdapter?.cleanupListeners()
        super.onDestroyView()
    }

    /**
     * Called by MainActivity before this fragment is replaced: the next newInstance(null, ...)
     * shows this user again.
     */
    fun saveState() {
        lastUsername = user.username
    }

    fun openDatePicker(date: Date) {
        // DatePickerDialog counts months from 0 and Date from 1: picking March gives month 2,
        // which becomes Date(day, 3, year), and date.month - 1 goes the other way.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            dayPager.setCurrentItem(positionForDate(Date(day, month + 1, year)), false)
        }, date.year, date.month - 1, date.day).show()
    }

    /**
     * The day pager's position Int.MAX_VALUE / 2 is today (see DiaryPagerAdapter); dates are at
     * noon, so rounding absorbs a daylight-saving hour.
     */
    private fun positionForDate(date: Date): Int {
        // A date two days ahead differs by 172800 s, giving 2.0 and position 1073741823 + 2 =
        // 1073741825; a 23-hour gap of 82800 s gives 0.958, which rounds to 1.
        val days = ((date.getUnixTime() - Date.current().getUnixTime()) / 86400.0).roundToInt()
        return Int.MAX_VALUE / 2 + days
    }

    private fun showAccounts() {
        val mainActivity = requireActivity() as MainActivity
        val adapter = UsersAdapter(diaryStorage.users, user)
        // The list is built in code and placed in the dialog as its only content view.
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Аккаунты")
            .setView(recyclerView)
            .show()

        // The listeners are set after show(); they capture the dialog so each action can close it
        // first.
        adapter.userClickListener = {
            dialog.dismiss()
            mainActivity.showDiary(it)
        }
        // The user is removed both from storage and from the adapter's list, so the open dialog
        // updates at once.
        adapter.userDeleteClickListener = {
            diaryStorage.deleteUser(it)
            adapter.removeUser(it)
            // Deleting the shown user leaves this screen for another user or the login screen.
            if (it == user) {
                dialog.dismiss()
                if (diaryStorage.users.isEmpty()) mainActivity.showLogIn()
                else mainActivity.showDiary(diaryStorage.users.first())
            }
        }
        adapter.addUserClickListener = {
            dialog.dismiss()
            mainActivity.showLogIn(true)
        }

        // Only user rows are dragged, and never onto the trailing "add user" row.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Rows that are not UserViewHolder get no drag directions and cannot be picked up.
            override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
                if (viewHolder is UsersAdapter.UserViewHolder) super.getDragDirs(recyclerView, viewHolder) else 0

            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
                target is UsersAdapter.UserViewHolder

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // bindingAdapterPosition gives the rows' current positions within this adapter,
                // which onItemMove uses to reorder.
                adapter.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            // The callback has no swipe directions, so this is never reached.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(recyclerView)
    }

    companion object {
        /**
         * Username of the user shown last, kept by saveState.
         */
        var lastUsername: String? = null

        /**
         * A null user means the one shown last, else the first stored user; a null date means
         * today.
         */
        fun newInstance(user: User?, date: Date?) = DiaryFragment().apply {
            // A null user or date is stored as a null string, which getString reads back as null,
            // choosing the fallbacks in onCreate and onCreateView.
            arguments = Bundle().apply {
                putString("username", user?.username)
                putString("date", date?.toString())
            }
        }
    }
}
