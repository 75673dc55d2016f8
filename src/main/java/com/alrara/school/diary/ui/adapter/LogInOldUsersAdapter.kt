/*
 * Lists previously used accounts with one row per entry. Each row shows the username, and also the
 * name when it is not blank; otherwise the name view is hidden. Rows are created from the
 * old_user_item layout and filled purely from the given list, which sets the item count.
 */
package com.alrara.school.diary.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.R
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.google.android.material.textview.MaterialTextView

class LogInOldUsersAdapter(val oldUsers: List<LogInFragment.OldUser>, context: Context) : RecyclerView.Adapter<LogInOldUsersAdapter.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.old_user_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = oldUsers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = oldUsers[position]
        holder.username.text = item.username
        if (item.name.isBlank()) {
            holder.name.visibility = View.GONE
        } else {
            // Visibility is set back explicitly because a recycled row may have had its name
            // hidden for an earlier entry.
            holder.name.visibility = View.VISIBLE
            holder.name.text = item.name
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val name: MaterialTextView = view.findViewById(R.id.oldUserItemName)
        val username: MaterialTextView = view.findViewById(R.id.oldUserItemUsername)
    }
}
