package com.alrara.school.diary

import android.content.res.Resources

/**
 * Pairs a name with a style resource and builds the platform Resources.Theme lazily, keeping it
 * for later calls.
 */
class Theme(val name: String, styleResource: Int, theme: Resources.Theme? = null) {
    val styleResource = styleResource
    var theme: Resources.Theme? = theme


    fun requestResourceTheme(): Resources.Theme {
        //тема создаётся из стиля при первом запросе
        if (theme == null) {
            theme = globalContext.resources.newTheme()
            // With force set to true, the style's values override any already in the new theme.
            theme!!.applyStyle(styleResource, true)
        }
        return theme!!
    }
}
