/*
 * Shows each entry of appThemes as a grid cell with two color swatches and records which theme the
 * user tapped. The owner passes a callback that runs on every tap. It later reads currentTheme to
 * get the final choice.
 */
package com.alrara.school.diary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alrara.school.diary.util.getThemeColor
import com.google.android.material.button.MaterialButton

/**
 * currentTheme starts as the theme the caller passes in and is replaced on each tap. It is the
 * value the owner reads back when the choice is confirmed.
 */
class ThemeListAdapter(val context: Context, var currentTheme: Theme, val onItemSelected: (Theme) -> Unit): RecyclerView.Adapter<ThemeListAdapter.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val primaryColorBtn: MaterialButton = view.findViewById(R.id.primaryColorBtn)
        val backgroundColorBtn: MaterialButton = view.findViewById(R.id.backgroundColorBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.theme_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return appThemes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val theme = appThemes[position]
        val themeResource = theme.requestResourceTheme()

        // Both colors are looked up through getThemeColor with this item's own theme resource, so
        // each cell shows its own theme's colors rather than the dialog's.
        holder.primaryColorBtn.setBackgroundColor(getThemeColor(themeResource, R.attr.colorPrimary))
        holder.backgroundColorBtn.setBackgroundColor(getThemeColor(themeResource, R.attr.colorSurface))

        holder.view.setOnClickListener {
            // The callback runs before currentTheme is reassigned, so inside it currentTheme still
            // holds the previous choice.
            onItemSelected(theme)
            currentTheme = theme
        }
    }
}
