package com.alrara.school.diary

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.preference.DialogPreference

/**
 * Stores the chosen theme by its name as a persisted string.
 */
class ThemePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : DialogPreference(context, attrs, defStyleAttr) {

    var selectedThemeName = selectedTheme.name

    init {
        setLayoutResource(R.layout.preference_material)
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // With nothing persisted and no default in XML this can be null, despite the non-null
        // declared type.
        selectedThemeName = getPersistedString(defaultValue as String?)
    }

    fun setValue(themeName: String) {
        // Writing only on a real change avoids a needless persist and change notification.
        if(selectedThemeName != themeName) {
            selectedThemeName = themeName
            persistString(themeName)
            notifyChanged()
        }
    }
}
