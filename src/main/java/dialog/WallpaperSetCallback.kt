package dialog

interface WallpaperSetCallback {
    /** which: WallpaperManager.FLAG_SYSTEM, FLAG_LOCK, or both. */
    fun onWallpaperSet(which: Int)
}
