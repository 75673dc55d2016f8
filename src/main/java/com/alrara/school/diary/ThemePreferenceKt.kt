package com.alrara.school.diary

/**
 * Must be set before any preference screen is built, because ThemePreference reads it when
 * constructed.
 */
lateinit var selectedTheme: Theme
fun isThemeVarInitialized() = ::selectedTheme.isInitialized

/**
 * The order here is the grid order of the picker. Stored values are the names, so renaming one
 * breaks saved choices. "DarkTeal" maps to the DarkGreen style.
 */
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
