package com.alrara.school.diary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app under Robolectric, its Android host, against the
 * e-diary site's stand-in, and saves a PNG of the screen it shows. Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets posted work run first, so the picture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // Sized from the laid-out decor view: the qualifiers give 400x760 dp at xhdpi, which is
        // 800x1520 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The screenshot property overrides the path, and a relative path resolves against the
        // working directory.
        val file = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
