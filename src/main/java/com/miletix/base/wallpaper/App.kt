/*
 * Sets up, at process start, the state the screens share: the application context holder, one
 * WallpaperRepository, and a ViewModel factory that builds each view model around that same
 * repository.
 */
package com.miletix.base.wallpaper

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.miletix.base.wallpaper.presentation.MainViewModel
import com.miletix.base.wallpaper.presentation.detail.DetailViewModel
import domain.DownloadUseCase
import domain.WallpaperRepository
import util.AppContextProvider

class App : Application() {
    lateinit var repository: WallpaperRepository
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate() {
        super.onCreate()
        AppContextProvider.init(this)
        repository = WallpaperRepository(this)
        viewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
                // Any requested class other than MainViewModel gets a DetailViewModel with a new
                // DownloadUseCase.
                MainViewModel::class.java -> MainViewModel(repository)
                else -> DetailViewModel(repository, DownloadUseCase())
            } as T
        }
    }
}
