/*
 * Runs the theme picker dialog for a ThemePreference: it builds a grid of themes with a live
 * preview and saves the pick when the dialog is confirmed. onPrepareDialogBuilder creates the
 * adapter that onDialogClosed later reads, so the dialog must be built before it closes. Each tap
 * replaces the preview with one inflated under the tapped theme. Confirming persists that theme's
 * name and recreates the host activity so the new theme takes effect.
 */
package com.alrara.school.diary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ThemePreferenceFragment : PreferenceDialogFragmentCompat() {

    lateinit var adapter: ThemeListAdapter
    lateinit var currentThemeName: String

    override fun onDialogClosed(positiveResult: Boolean) {
        // Save value
        if(positiveResult) {
            val themePreference = preference as ThemePreference
            themePreference.setValue(adapter.currentTheme.name)
            // The !! throws if no target fragment was set on this dialog.
            targetFragment!!.requireActivity().recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val themePreference = preference as ThemePreference
        currentThemeName = themePreference.selectedThemeName
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)

        builder
            .setTitle(null)
            .apply {
                val root = LayoutInflater.from(context).inflate(R.layout.theme_dialog_root, null, false)

                val themePreview: FrameLayout = root.findViewById(R.id.themePlaceholder)

                val previewView = View.inflate(context, R.layout.theme_list_preview, null)
                themePreview.addView(previewView)

                val themeListView: RecyclerView = root.findViewById(R.id.themeList)
                // Four columns, so the twelve entries of appThemes fill three rows.
                themeListView.layoutManager = GridLayoutManager(context, 4)

                // The adapter starts from the global theme, so confirming without any tap stores
                // that theme's name again.
                val currentTheme: Theme = selectedTheme
                adapter = ThemeListAdapter(requireContext(), currentTheme) {
                    themePreview.removeAllViews()
                    // Wrapping the context in the tapped theme's style makes the inflated preview
                    // resolve that theme's attributes instead of the dialog's.
                    val contextWrapper = ContextThemeWrapper(this@ThemePreferenceFragment.context, it.styleResource)
                    themePreview.addView(
                        View.inflate(contextWrapper, R.layout.theme_list_preview, null))
                }
                themeListView.adapter = adapter

                setView(root)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Puts the preference key under ARG_KEY, which the base class uses to look up the
         * preference this dialog edits.
         */
        fun newInstance(key: String): ThemePreferenceFragment {
            val fragment = ThemePreferenceFragment()
            val args = Bundle(1)
            args.putString(ARG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }
}
