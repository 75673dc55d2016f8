/*
 * Lists an elective's comments, followed by one footer row holding a load-more button and a
 * progress bar. Each comment row shows author, date and text, and nests an AttachedFilesAdapter
 * for its files. The footer's button calls scrollListener.loadMore(); the loadingMore flag decides
 * whether the progress bar shows when the footer is bound. View type 0 is a comment and type 1 the
 * footer, and onCreateViewHolder and onBindViewHolder must agree on that split.
 */
package com.alrara.school.diary.ui.fragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alrara.school.diary.R
import com.alrara.school.diary.data.ElectiveComment
import com.alrara.school.diary.user.User
import com.google.android.material.button.MaterialButton

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * The fragment manager, user and activity are not used by the rows themselves; they are handed to
 * each nested AttachedFilesAdapter.
 */
class ElectiveCommentsAdapter(
    val commentaries: List<ElectiveComment>,
    var loadingMore: Boolean = false,
    val scrollListener: ElectiveCommentsScrollListener,
    val fragmentManager: FragmentManager,
    val user: User,
    val activity: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ElectiveCommentViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val author: AppCompatTextView = root.findViewById(R.id.elective_comment_author_text_view)
        val date: AppCompatTextView = root.findViewById(R.id.elective_comment_date_text_view)
        val text: AppCompatTextView = root.findViewById(R.id.elective_comment_text_text_view)
        val attachedFiles: RecyclerView = root.findViewById(R.id.elective_comment_attached_files_recycler_view)
    }

    class ElectiveCommentLoadingHolder(val root: View) : RecyclerView.ViewHolder(root)

    override fun getItemCount(): Int {
        /**
         * The extra item is the footer, so an empty list still shows one row.
         */
        return commentaries.size + 1
    }

    /**
     * With 3 comments, positions 0 to 2 return type 0 and position 3, equal to the size, returns
     * type 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == commentaries.size) {
            return 1
        } else {
            return 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                // The cast holds because onCreateViewHolder builds an ElectiveCommentViewHolder
                // for every type other than 1.
                holder as ElectiveCommentViewHolder
                val comment = commentaries[position]
                holder.author.text = comment.author
                holder.date.text = comment.date
                holder.text.text = comment.text
                // A new layout manager and file adapter are set on each bind, since a recycled
                // holder may still show another comment's files.
                holder.attachedFiles.layoutManager = LinearLayoutManager(holder.root.context, LinearLayoutManager.VERTICAL, false)
                holder.attachedFiles.adapter = AttachedFilesAdapter(comment.attachedFiles, holder.root.context, fragmentManager, user, activity)
            }

            1 -> {
                holder as ElectiveCommentLoadingHolder
                // The bar is set on every bind, both ways, so a recycled footer never keeps a
                // stale state.
                if (loadingMore) {
                    holder.root.findViewById<MaterialProgressBar>(R.id.elective_comment_load_more_progress_bar).visibility = View.VISIBLE
                } else {
                    holder.root.findViewById<MaterialProgressBar>(R.id.elective_comment_load_more_progress_bar).visibility = View.GONE
                }
                // The listener is replaced on each bind; each tap calls loadMore again, whatever
                // loadingMore is.
                holder.root.findViewById<MaterialButton>(R.id.elective_comment_load_more_button).setOnClickListener {
                    scrollListener.loadMore()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        // Any type other than 1 inflates a comment row, matching the split in getItemViewType.
        if (viewType == 1) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.elective_comment_loading_item, parent, false)
            viewHolder = ElectiveCommentLoadingHolder(view)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.elective_comment_item, parent, false)
            viewHolder = ElectiveCommentViewHolder(view)
        }
        return viewHolder
    }
}
