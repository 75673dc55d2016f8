/*
 * Stores the chosen theme's name as a string dialog preference. Alongside it sit the fixed list of
 * themes the app offers and the global selected theme. The dialog fragment writes the name back
 * through setValue once the user confirms.
 */
package com.alrara.school.diary

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.preference.DialogPreference

class ThemePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : DialogPreference(context, attrs, defStyleAttr) {

    /**
     * Reads the global selectedTheme at construction, so selectedTheme must be assigned first or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    var selectedThemeName = selectedTheme.name

    init {
        setLayoutResource(R.layout.preference_material)
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // Uses the persisted string if one exists, otherwise the default value taken from the
        // preference's XML attribute.
        selectedThemeName = getPersistedString(defaultValue as String?)
    }

    fun setValue(themeName: String) {
        // Choosing the name that is already stored skips both the write and the change
        // notification.
        if(selectedThemeName != themeName) {
            selectedThemeName = themeName
            persistString(themeName)
            notifyChanged()
        }
    }
}

lateinit var selectedTheme: Theme
/**
 * Lets callers check selectedTheme before reading it, because reading an unset lateinit property
 * throws.
 */
fun isThemeVarInitialized() = ::selectedTheme.isInitialized

val appThemes = listOf(
    Theme("LightOrange", R.style.AppTheme_LightOrange),
    Theme("LightTeal", R.style.AppTheme_LightTeal),
    Theme("LightLime", R.style.AppTheme_LightLime),
    Theme("LightPink", R.style.AppTheme_LightPink),
    Theme("LightCyan", R.style.AppTheme_LightCyan),
    Theme("LightPurple", R.style.AppTheme_LightPurple),
    Theme("DarkYellow", R.style.AppTheme_DarkYellow),
    Theme("DarkTeal", R.style.AppTheme_DarkGreen),
    Theme("DarkLime", R.style.AppTheme_DarkLime),
    Theme("DarkPink", R.style.AppTheme_DarkPink),
    Theme("DarkCyan", R.style.AppTheme_DarkCyan),
    Theme("DarkPurple", R.style.AppTheme_DarkPurple),
)
