/*
 * Asks which screen to put a wallpaper on and reports the choice as WallpaperManager flags to a
 * callback.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bluechip.iphone14.wallpaper.R

class SetWallpaperDialog : DialogFragment() {
    /**
     * Set only by newInstance and not saved, so a dialog the system recreates has no callback and
     * a tap reports nothing.
     */
    private var callback: WallpaperSetCallback? = null

    /**
     * The tapped position indexes screens, so position 2 reports FLAG_SYSTEM or FLAG_LOCK, both
     * screens.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.set_wallpaper_title)
            .setItems(R.array.set_wallpaper_choices) { _, which -> callback?.onWallpaperSet(screens[which]) }
            .create()

    fun show(manager: FragmentManager) = show(manager, "SetWallpaperDialog")

    companion object {
        /** The screens for the choices, in the order of R.array.set_wallpaper_choices. */
        private val screens = intArrayOf(FLAG_SYSTEM, FLAG_LOCK, FLAG_SYSTEM or FLAG_LOCK)

        fun newInstance(callback: WallpaperSetCallback) = SetWallpaperDialog().apply { this.callback = callback }
    }
}
