package com.miletix.base.wallpaper.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.miletix.base.wallpaper.App
import com.miletix.base.wallpaper.presentation.detail.DetailActivity
import util.WallpaperHelper

/** The launcher screen: the stored wallpapers by name; a tap opens one on the detail screen. */
class MainActivity : AppCompatActivity() {
    private val app get() = application as App
    private val viewModel by viewModels<MainViewModel> { app.viewModelFactory }
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        viewModel.getData(this)
        WallpaperHelper.loaded.observe(this) { if (it) showWallpapers() }
    }

    /** Lists anew on coming back, e.g. from the detail screen; a new screen lists through the observer. */
    override fun onRestart() {
        super.onRestart()
        if (WallpaperHelper.loaded.value == true) showWallpapers()
    }

    private fun showWallpapers() {
        val wallpapers = app.repository.getWallpapers()
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, wallpapers.map { it.fileName })
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, DetailActivity::class.java).putExtra("KEY_IMAGE_URL", wallpapers[position]))
        }
    }
}
