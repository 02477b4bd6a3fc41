/*
 * Seeds the wallpaper repository with a fixed set of image files bundled as app assets, then
 * records through WallpaperHelper that loading has finished. getData starts one IO coroutine in
 * viewModelScope. That coroutine walks the name list in order, builds one WallpaperItem per name,
 * inserts it, and calls setLoaded(true) only after the last insert.
 */
package com.miletix.base.wallpaper.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import domain.WallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.WallpaperHelper
import model.WallpaperItem

class MainViewModel(private val useCase: WallpaperRepository): ViewModel() {
    private val baseUrl= "file:///android_asset/"

    private val wallpapers = listOf(
        "Ios172.jpg","Ios171.jpg", "iPhone14Pro1.png", "iPhone14Pro2.png", "iPhone14Pro3.png","iPhone14Pro4.png",
        "iPhone14Pro5.png","iPhone141.png","iPhone142.png","iPhone143.png","iPhone144.png","iPhone145.png", "iphone146.jpg", "iphone147.jpg", "iphone148.jpg", "iphone149.jpg", "iphone1410.jpg", "iphone1411.jpg", "iphone1412.jpg", "iphone1413.jpg",
        "iphone1414.jpg", "iphone1415.jpg", "iphone1416.jpg", "iphone1417.jpg", "iphone1418.jpg", "iphone1419.jpg", "iphone1420.jpg", "iphone1421.jpg","iphone1422.jpg", "iphone1423.jpg", "iphone1424.jpg","iphone1425.jpg",
        "iphone1426.jpg", "iphone1427.jpg", "iphone1428.jpg", "iphone1429.jpg", "iphone1430.jpg", "iphone1431.jpg", "iphone1432.jpg", "iphone1433.jpg", "iphone1434.jpg","iphone1435.jpg",
        "iphone1436.jpg", "iphone1437.jpg", "iphone1438.jpg", "iphone1439.jpg", "iphone1440.jpg", "iphone1441.jpg", "iphone1442.jpg", "iphone1443.jpg", "iphone1445.jpg","iphone1446.jpg",
        "iphone1447.jpg", "iphone1448.jpg", "iphone1449.jpg", "iphone1450.jpg", "iphone1451.jpg",
    )

    fun getData(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            wallpapers.forEach {
                // The full image and the thumbnail share one asset URI. dateAdded is read
                // separately for each item, so items inserted later in the loop may carry slightly
                // larger timestamps.
                val wallpaperData = WallpaperItem(
                    wallpaperName = it,
                    wallpaperUrl = "$baseUrl$it",
                    thumbnailUrl = "$baseUrl$it",
                    dateAdded = System.currentTimeMillis(),
                    assetImageName = it
                )
                useCase.insertWallpaper(wallpaperData)
            }
            // Reached only after the loop has inserted every entry in the list.
            WallpaperHelper.setLoaded(true)
        }
    }

}
