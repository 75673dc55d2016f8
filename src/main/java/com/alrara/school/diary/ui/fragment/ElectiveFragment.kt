/*
 * Looks up a stored user by the "username" argument and one of that user's electives by
 * "elective_index", then shows the elective's title, author, description, attached files and a
 * comment list. onCreate empties the elective's comments, so the first view built finds the list
 * empty and starts loading page 1 through ElectiveCommentsScrollListener. The adapter is handed
 * elective.comments itself, the same list the listener changes. A swipe or the first display runs
 * loadAndParseElective on a background thread, guarded by the elective's isUpdating flag, and then
 * repaints the header on the UI thread.
 */
package com.alrara.school.diary.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Elective
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.loadAndParseElective
import com.alrara.school.diary.user.User
import com.google.android.material.textview.MaterialTextView
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Shows one elective of one stored user, with its comment list fed page by page through
 * ElectiveCommentsScrollListener.
 */
class ElectiveFragment : Fragment() {
    lateinit var user: User
    lateinit var elective: Elective
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments are required: arguments!! throws if the fragment was created without a
        // bundle.
        val bundle = arguments!!
        val username = bundle.getString("username", "")
        // A missing index falls back to -1, which makes the list lookup in onCreate throw
        // IndexOutOfBoundsException.
        val electiveIndex: Int = arguments!!.getInt("elective_index", -1)

        // The !! throws NullPointerException when no stored user has this name.
        user = diaryStorage.users.find { it.username == username }!!

        elective = user.electives.electives[electiveIndex]
        // Clearing here makes the listener compute page 0 from a size of 0, so it requests page 1
        // first.
        elective.comments.clear()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.elective_page, container, false) ?: return null
        setUiStuff(view)

        // The spinner goes on before the first refresh, and update turns it off once the elective
        // has loaded.
        view.findViewById<SwipeRefreshLayout>(R.id.elective_page_swipe_refresh_layout)
            .isRefreshing = true
        update(view)
        view.findViewById<SwipeRefreshLayout>(R.id.elective_page_swipe_refresh_layout)
            .setOnRefreshListener {
                update(view)
            }

        val scrollListener = ElectiveCommentsScrollListener(
            elective,
            view.findViewById<RecyclerView>(R.id.elective_commentaries_recycler_view),
            this
        )

        view.findViewById<RecyclerView>(R.id.elective_commentaries_recycler_view)
            .layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.elective_commentaries_recycler_view)
            .addItemDecoration(DividerItemDecoration(view.context, LinearLayoutManager.VERTICAL))
        // The adapter gets the elective's own comment list, not a copy, so the listener's removeAt
        // and addAll calls show up after its notifyDataSetChanged.
        view.findViewById<RecyclerView>(R.id.elective_commentaries_recycler_view).adapter =
            ElectiveCommentsAdapter(
                elective.comments,
                false,
                scrollListener,
                fragmentManager!!,
                user,
                activity!!
            )

        // This is true after onCreate cleared the list. A view rebuilt from the back stack without
        // a new onCreate keeps the loaded comments and skips this load.
        if (elective.comments.isEmpty()) {
            scrollListener.loadMore()
        }

        return view
    }
    
    /**
     * Runs at creation and after each refresh. It rewrites the texts and installs a new
     * AttachedFilesAdapter over descriptionFiles.
     */
    private fun setUiStuff(view: View) {
        view.findViewById<MaterialTextView>(R.id.elective_title_text_view).text =
            elective.name
        view.findViewById<MaterialTextView>(R.id.elective_author_text_view).text =
            elective.author

        // The description view is collapsed when the text is empty.
        view.findViewById<MaterialTextView>(R.id.elective_description_text_view).visibility =
            if (elective.description.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<MaterialTextView>(R.id.elective_description_text_view).text =
            elective.description

        view.findViewById<RecyclerView>(R.id.elective_header_attached_files).layoutManager =
            LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.elective_header_attached_files).adapter =
            AttachedFilesAdapter(
                elective.descriptionFiles,
                view.context,
                fragmentManager!!,
                user,
                activity!!
            )
    }

    private fun update(view: View) {
        // A refresh already running for this elective makes this call return at once.
        if (elective.isUpdating.get()) return
        elective.isUpdating.set(true)
        val weakReferenced = WeakReference<View>(view)
        thread(name = null) {
            loadAndParseElective(elective, user.cookies)

            // The weak reference only checks that the view still exists; the lambda still captures
            // view strongly. A fragment detached meanwhile has no activity, and nothing is posted.
            if (weakReferenced.get() != null) {
                activity?.runOnUiThread {
                    setUiStuff(view)
                    view.findViewById<SwipeRefreshLayout>(R.id.elective_page_swipe_refresh_layout)
                        .isRefreshing = false
                }
            }
            // The flag is cleared once the UI update has been posted, whether or not anything was
            // posted, and not after the posted block has run.
            elective.isUpdating.set(false)
        }
    }
}
