package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData

object WallpaperHelper {
    /** True once every listed wallpaper is stored. */
    val loaded = MutableLiveData(false)

    fun setLoaded(value: Boolean) = loaded.postValue(value)

    /** The part of bitmap inside rect, scaled to width x height; null when nothing of it is inside. */
    fun cropBitmap(rect: RectF, width: Int, height: Int, bitmap: Bitmap): Bitmap? {
        val src = Rect()
        rect.roundOut(src)
        if (width <= 0 || height <= 0 || !src.intersect(0, 0, bitmap.width, bitmap.height) || src.isEmpty) return null
        val part = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height())
        return Bitmap.createScaledBitmap(part, width, height, true)
    }

    @Suppress("DEPRECATION")
    fun resolveFilePath(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
