/*
 * Builds the settings screen from R.xml.preferences and wires its entries. One entry opens a web
 * page, "clear_data" wipes stored diary content, and the notifications switch starts or stops
 * UpdateWorker. Changing the theme recreates the activity. ThemePreference gets its own dialog
 * fragment instead of the default dialog. onCreateView places the preference list below a toolbar
 * whose back icon triggers the activity's back handling.
 */
package com.alrara.school.diary

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.alrara.school.diary.util.getThemeBackgroundColor

class PreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        findPreference<Preference>("vk_group")?.setOnPreferenceClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse( "https://vk.com/example_group") })
            true
        }
        findPreference<Preference>("clear_data")?.setOnPreferenceClickListener(::clearAllUserData)
        findPreference<SwitchPreferenceCompat>("notifications_enabled")?.apply {
            // newValue is the switch's new Boolean. Returning true lets the preference store it.
            setOnPreferenceChangeListener { _, newValue ->
                if (newValue as Boolean)
                    UpdateWorker.startService(globalContext, true)
                else
                    UpdateWorker.stopService(globalContext)
                true
            }
        }
        findPreference<ListPreference>("theme_list")?.apply {
            // Recreating reruns MainActivity.onCreate, where the theme is chosen before the layout
            // is inflated.
            setOnPreferenceChangeListener { _, _ ->
                activity?.recreate()
                true
            }
        }

    }

    /**
     * Clears each user's days and subjects but keeps the accounts; isDirty marks each user for
     * saving before the storage is written.
     */
    private fun clearAllUserData(preference: Preference): Boolean {
        diaryStorage.users.forEach {
            it.diary.days.clear()
            it.year.terms.forEach { it.subjects.clear() }
            it.isDirty = true
        }
        diaryStorage.save()
        return true
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ThemePreference) {
            // If a dialog with this tag is already attached, a second one is not opened, for
            // example on a quick double tap.
            if(requireFragmentManager().findFragmentByTag("com.alrara.school.diary.pref.dodik") != null) { return; }
            val f = ThemePreferenceFragment.newInstance(preference.key)
            // The target fragment gives the dialog a route back to this fragment. Request code 0
            // is not checked in this file.
            f.setTargetFragment(this, 0)
            f.show(requireFragmentManager(), "com.alrara.school.diary.pref.dodik")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.preferences, container, false)
        val layout: LinearLayoutCompat = view as LinearLayoutCompat
        layout.findViewById<Toolbar>(R.id.preferencesToolbar).apply {
            setNavigationIcon(R.drawable.ic_back)
            setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }
        // The preference list is created with the layout as its parent for layout parameters, then
        // added by hand so it sits below the toolbar.
        val prefsView: View = super.onCreateView(inflater, layout, savedInstanceState)!!
        // The activity's content view is painted with the theme's background colour.
        val background = requireActivity().findViewById<View>(android.R.id.content)
        val bkgColor = getThemeBackgroundColor(background.context)
        background.background = ColorDrawable(bkgColor)
        layout.addView(prefsView)
        return layout
    }

}
