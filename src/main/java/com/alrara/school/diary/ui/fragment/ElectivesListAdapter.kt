/*
 * Lists a user's electives by name from an Electives object. Tapping a row replaces the main
 * activity container with an ElectiveFragment and adds the change to the back stack. The username
 * and the row position are passed as arguments, and that fragment uses them to find the same
 * elective again.
 */
package com.alrara.school.diary.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.alrara.school.diary.R
import com.alrara.school.diary.data.Electives

class ElectivesListAdapter(
    val electivesListFragment: ElectivesListFragment,
    val electives: Electives
): RecyclerView.Adapter<ElectivesListAdapter.ElectivesListViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElectivesListViewHolder {
        return ElectivesListViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.elective_reference, parent, false))
    }

    override fun getItemCount(): Int {
        return electives.electives.size
    }

    override fun onBindViewHolder(holder: ElectivesListViewHolder, position: Int) {
        holder.electiveName.text = electives.electives[position].name

        // The position is captured when the row is bound, and it is used directly as the index
        // into user.electives.electives in ElectiveFragment.
        holder.view.setOnClickListener {
            electivesListFragment.fragmentManager!!
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.mainActivityContainer, ElectiveFragment().run {
                    val bundle = Bundle()
                    bundle.putString("username", electivesListFragment.user.username)
                    bundle.putInt("elective_index", position)
                    arguments = bundle
                    this
                })
                .commitAllowingStateLoss()
        }
    }

    /**
     * Holds the row's root view, which receives the click, and its name text view, which is looked
     * up once per holder.
     */
    class ElectivesListViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val electiveName: AppCompatTextView = view.findViewById(R.id.elective_name_text_view)
    }
}
