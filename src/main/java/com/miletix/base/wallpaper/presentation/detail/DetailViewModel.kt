/*
 * Backs a wallpaper detail screen. It saves favourite and download state through the repository,
 * crops a bitmap and applies it as the wallpaper, and turns a finished DownloadManager download
 * into a file path. Each repository write and the crop run in their own IO coroutine in
 * viewModelScope, so they are cancelled with the ViewModel. Results reach the UI through LiveData:
 * progress carries status codes from cropAndSetWallpaper, and mediaUri receives the path that
 * downloadReceiver gets from queryDownloadedUri once a download completes or its notification is
 * clicked.
 */
package com.miletix.base.wallpaper.presentation.detail

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import domain.DownloadUseCase
import domain.WallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.AppContextProvider
import util.WallpaperHelper
import setter.WallpaperSetter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class DetailViewModel(private val useCase: WallpaperRepository, downloadUseCase: DownloadUseCase): ViewModel() {
    /**
     * JPEG quality, on the 0 to 100 scale, passed to Bitmap.compress.
     */
    private val quality = 90

    val mediaUri = MutableLiveData<String?>()

    val progress = MutableLiveData<Int>()
    val favorite = MutableLiveData<Boolean?>()

    var imageUrl = ""
    var actionAd = ""
    var actionPermision = ""
    var fileName = ""
    private var downloading = false

    fun setDownloaded(downloading: Boolean) {

    }

    fun updateFavorite(isFavorite: Int, id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            useCase.updateFavorite(id, isFavorite)
        }
    }

    fun updateDownload(id: Long, url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            useCase.updateDownload(id, url)
        }
    }

    /**
     * Posts 1 when work starts, and 2 when the crop returns null or any step throws. Otherwise it
     * posts 34 after the try body completes. The which value is passed unchanged to
     * WallpaperSetter.setWallpaper.
     */
    fun cropAndSetWallpaper(srcRect: RectF, screenWidth: Int, screenHeight: Int, which: Int, bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            progress.postValue(1)
            try {
                val cropped: Bitmap? = WallpaperHelper.cropBitmap(srcRect, screenWidth, screenHeight, bitmap)
                if (cropped == null) {
                    progress.postValue(2)
                    return@launch
                }
                // The compressed bytes are buffered in memory and wrapped in a new input stream
                // for the setter; 2048 is only the starting capacity, and the buffer grows as
                // needed.
                val tmpOut = ByteArrayOutputStream(2048)
                if (cropped.compress(Bitmap.CompressFormat.JPEG, quality, tmpOut)) {
                    val outByte = tmpOut.toByteArray()
                    val wallpaperSetter = WallpaperSetter.getInstance(AppContextProvider.getContext())
                    wallpaperSetter.setWallpaper(ByteArrayInputStream(outByte), null, true, which)
                }
                progress.postValue(34)
            } catch (e: Exception) {
                progress.postValue(2)
            }
        }
    }

    private fun unregisterDownloadReceiver(context: Context) {
        try {
            context.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
        }
    }

    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Any other broadcast returns at once and leaves the downloading flag unchanged.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE != action && DownloadManager.ACTION_NOTIFICATION_CLICKED != action) {
                return
            }
            downloading = false
            unregisterDownloadReceiver(context)
            queryDownloadedUri(context, intent)
        }
    }

    // Looks up the finished download and publishes its resolved file path.
    @SuppressLint("Range")
    private fun queryDownloadedUri(context: Context, intent: Intent) {
        try {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query()
            // A missing download id extra yields -1, which returns before any query is built into
            // a cursor.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1).takeIf { it != -1L } ?: return)
            manager.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    val uriStr = cursor.getString(cursor.getColumnIndex("mediaprovider_uri"))
                    val uri = Uri.parse(uriStr)
                    mediaUri.value = WallpaperHelper.resolveFilePath(context, uri)
                    setDownloaded(true)
                }
            }
        } catch (_: Exception) {}
    }

}
