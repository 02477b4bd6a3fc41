package utils

import android.graphics.Point
import android.view.Display

object ScreenHelper {
    /** The full screen size, system bars included. */
    @Suppress("DEPRECATION")
    fun getScreenSize(display: Display): Point = Point().also { display.getRealSize(it) }
}
