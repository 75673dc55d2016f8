package com.alrara.school.diary.ui.fragment

import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.data.Elective
import com.alrara.school.diary.loadAndParseComments
import kotlin.concurrent.thread

/**
 * Loads elective comments ten per page; page numbers sent to the loader start at 1.
 */
class ElectiveCommentsScrollListener(
    val elective: Elective,
    val recyclerView: RecyclerView,
    val fragment: ElectiveFragment
) : RecyclerView.OnScrollListener() {

    /**
     * Does nothing while a load runs. The flag is cleared on every path, even when the activity is
     * gone.
     */
    fun loadMore() {
        if (elective.isLoadingComments.get()) return

        elective.isLoadingComments.set(true)
        val adapter = recyclerView.adapter as ElectiveCommentsAdapter
        // The flag plus the change at index commentaries.size shows the loading row after the last
        // comment.
        adapter.loadingMore = true
        adapter.notifyItemChanged(adapter.commentaries.size)

        thread(name = null) {
            // For example, 23 comments give page 2 here and a request for page 3, which refetches
            // the partial page holding comments 21 to 23.
            val page = (elective.comments.size / 10)
            println("page: $page")
            val result = loadAndParseComments(
                elective, page + 1, fragment.user.cookies
            )

            // elective.comments is the adapter's list, so it changes on the main thread in the same
            // step as the notify, and the flag is cleared only after it; with no activity left there
            // is nothing to show, and only the flag is cleared.
            fragment.activity?.runOnUiThread {
                // A failed load leaves the comments as they were, but the loading row is still
                // hidden and the flag cleared.
                if (result.first) {
                    // With 23 comments the 3 trailing ones are removed before appending the refetched
                    // page, so no comment is duplicated.
                    if (elective.comments.size % 10 != 0) {
                        // drop the partial last page, it is loaded again in full
                        for (i in 1..(elective.comments.size % 10))
                            // The range was built once from the starting size, so removing from
                            // the end does not shorten the loop. With 23 comments it runs exactly
                            // 3 times.
                            elective.comments.removeAt(elective.comments.size - 1)
                    }
                    elective.comments.addAll(result.second)
                }
                elective.isLoadingComments.set(false)
                adapter.loadingMore = false
                // This is a full rebind, because rows may have been both removed and added.
                adapter.notifyDataSetChanged()
            } ?: elective.isLoadingComments.set(false)
        }
    }


}
