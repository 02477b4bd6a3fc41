/*
 * Input row for insertWallpaper, which maps each property to a column.
 */
package model

class WallpaperItem(
    val wallpaperName: String,
    val wallpaperUrl: String,
    val thumbnailUrl: String,
    val dateAdded: Long,
    val assetImageName: String
)
