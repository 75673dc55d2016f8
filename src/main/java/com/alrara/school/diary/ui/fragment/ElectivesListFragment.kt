/*
 * Shows the electives of the stored user named in the arguments, backed by that user's Electives
 * object. The recycler's adapter holds the same object, so after loadAndParseElectivesList refills
 * it on a background thread, the fragment only has to call notifyDataSetChanged on the UI thread.
 * The Electives isUpdating flag keeps a second refresh from starting while one is running. The
 * first refresh starts as soon as the view is created, and later ones start on swipe.
 */
package com.alrara.school.diary.ui.fragment

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrara.school.diary.R
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.loadAndParseElectivesList
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getThemeBackgroundColor
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

class ElectivesListFragment: Fragment() {
    lateinit var user: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val username = arguments!!.getString("username")
        // The !! throws NullPointerException when no stored user matches the argument.
        user = diaryStorage.users.find { it.username == username }!!
        // Copies the user's cookie string into the WebView CookieManager for the site, so web
        // content loaded in this process sends the same session.
        CookieManager.getInstance().setCookie("https://edu.tatar.ru", user.cookies)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.electives_list, container, false) ?: return null
        // Paint the activity content with the theme background color
        requireActivity().findViewById<View>(android.R.id.content).run {
            background = ColorDrawable(getThemeBackgroundColor(this.context))
        }
        
        view.findViewById<RecyclerView>(R.id.electives_list_recycler_view).run {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            adapter = ElectivesListAdapter(this@ElectivesListFragment, user.electives)
        }
        view.findViewById<SwipeRefreshLayout>(R.id.electives_list_swipe_refresh_layout).apply {
            // The spinner stays on until update posts its completion block.
            isRefreshing = true
        }
        update(view)
        view.findViewById<SwipeRefreshLayout>(R.id.electives_list_swipe_refresh_layout).run {
            setOnRefreshListener {
                update(view)
            }
        }
        return view
    }

    private fun update(view: View) {
        // A refresh already in progress makes this call return without doing anything.
        if (user.electives.isUpdating.get()) return
        user.electives.isUpdating.set(true)
        val weakReferenced = WeakReference(view)
        thread {
            loadAndParseElectivesList(user.electives, user.cookies)

            // Posts only while the view is still reachable and the fragment still has an activity.
            // Otherwise the new data stays in user.electives and appears when a list is next bound
            // to it.
            weakReferenced.get()?.let { view ->
                activity?.let { activity ->
                    activity.runOnUiThread {
                        view.findViewById<RecyclerView>(R.id.electives_list_recycler_view).adapter!!.notifyDataSetChanged()
                        view.findViewById<SwipeRefreshLayout>(R.id.electives_list_swipe_refresh_layout).isRefreshing = false
                    }
                }
            }
            // The flag is cleared on the background thread after posting, so a new refresh can
            // start before the posted UI block has run.
            user.electives.isUpdating.set(false)
        }
    }
}
