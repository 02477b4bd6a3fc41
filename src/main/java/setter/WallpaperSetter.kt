/*
 * Sets a wallpaper from an image stream through the platform WallpaperManager for the given
 * context.
 */
package setter

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Rect
import java.io.InputStream

class WallpaperSetter private constructor(private val manager: WallpaperManager) {

    /** which: WallpaperManager.FLAG_SYSTEM, FLAG_LOCK, or both. */
    fun setWallpaper(stream: InputStream, visibleCropHint: Rect?, allowBackup: Boolean, which: Int) {
        // which picks home, lock or both screens; a null crop hint uses the whole image.
        manager.setStream(stream, visibleCropHint, allowBackup, which)
    }

    companion object {
        fun getInstance(context: Context): WallpaperSetter = WallpaperSetter(WallpaperManager.getInstance(context))
    }
}
