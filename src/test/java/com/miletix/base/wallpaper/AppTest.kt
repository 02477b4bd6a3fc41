/*
 * Robolectric tests that drive the app as a user would: startApp launches the launcher activity
 * and waits until the 57 catalogue wallpapers are stored and listed, and openDetail taps the first
 * row and builds the detail screen from the intent it sends. Each test then clicks bound views and
 * checks the database, toasts, log lines, dialogs and WallpaperManager state. Asynchronous results
 * are awaited with waitFor, which polls a condition while running main-thread work, rather than
 * being assumed ready after a click.
 */
package com.miletix.base.wallpaper

import android.app.AlertDialog
import android.app.WallpaperManager
import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.RectF
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.bluechip.iphone14.wallpaper.R
import com.miletix.base.wallpaper.presentation.MainActivity
import com.miletix.base.wallpaper.presentation.detail.DetailActivity
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import util.WallpaperHelper

/** Idles the main looper until the condition holds, while the app's IO coroutines run. */
fun waitFor(condition: () -> Boolean) {
    // Fails with IllegalStateException after ten seconds of wall time instead of hanging the run.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs posted main-thread work, such as LiveData posts and ad load callbacks, then sleeps
        // briefly so background threads progress before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts the launcher activity that the manifest names and waits until it lists the catalogue. */
private fun startApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication() as App
    // The !! fails the test if the package declares no launcher activity.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    // 57 is the catalogue size; the adapter appears only once WallpaperHelper.loaded turns true
    // and MainActivity lists the stored rows.
    waitFor { listView(main.get()).adapter?.count == 57 }
    return main
}

/**
 * MainActivity sets a bare ListView as its content view, so it is the first child of
 * android.R.id.content.
 */
private fun listView(main: MainActivity) = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Taps a wallpaper on the launcher screen and builds the detail screen from the intent that it sends. */
    private fun openDetail(main: MainActivity = startApp().get()): DetailActivity {
        // Row 0 is the wallpaper with the lowest id, since getWallpapers orders by id; the click
        // starts DetailActivity with that Wallpaper as an extra.
        shadowOf(listView(main)).performItemClick(0)
        // Robolectric records started activities instead of launching them, so the test builds the
        // detail screen itself from that intent.
        val intent = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        waitFor { detail.binding.imageView.hasImage() }
        // Robolectric draws no frame by itself; the zoom view gets ready on its first draw.
        detail.binding.imageView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        return detail
    }

    /**
     * The drawable resource the favourite button shows, which tells the favourite and
     * non-favourite icons apart.
     */
    private fun heart(detail: DetailActivity) = shadowOf(detail.binding.imvFavorite.drawable).createdFromResId

    private fun toasts() = ShadowToast.shownToastCount()

    /**
     * Matches by prefix, so a message followed by extra text, such as an analytics event with its
     * bundle, still counts.
     */
    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(message) }

    /**
     * The favourite flag of row 0, the wallpaper openDetail opens.
     */
    private fun storedFavorite() = app.repository.getWallpapers()[0].type

    @Test
    fun startStoresAndListsEveryWallpaper() {
        val list = listView(startApp().get())
        val rows = app.repository.getWallpapers()
        assertEquals(57, rows.size)
        // The list shows the names in the same id order as the database.
        assertEquals(rows.map { it.fileName }, (0 until 57).map { list.adapter.getItem(it) })
        assertEquals("Ios172.jpg", rows[0].fileName)
        // The last row's image loads from the app's assets.
        assertEquals("file:///android_asset/iphone1451.jpg", rows[56].imageUrl)
    }

    @Test
    fun openLoadsTheImageAndHidesTheLoadingView() {
        val detail = openDetail()
        // 120 by 260 is the source image's pixel size as the zoom view reports it.
        assertEquals(120, detail.binding.imageView.sWidth)
        assertEquals(260, detail.binding.imageView.sHeight)
        assertEquals(View.GONE, detail.binding.imageLoading.visibility)
        // A fresh database has no favourites.
        assertEquals(R.drawable.ic_no_favorite, heart(detail))
    }

    @Test
    fun tapOnImageTogglesFullscreenAndButtons() {
        val detail = openDetail()
        // The first tap hides the buttons and enters fullscreen; the second restores both.
        detail.binding.imageView.performClick()
        assertEquals(View.GONE, detail.binding.imvShare.visibility)
        assertEquals(View.GONE, detail.binding.imvSetWallpaper.visibility)
        assertTrue(detail.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        detail.binding.imageView.performClick()
        assertEquals(View.VISIBLE, detail.binding.imvShare.visibility)
        // Equality, not a bit test, shows every flag set by the first tap was cleared.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, detail.window.decorView.systemUiVisibility)
    }

    @Test
    fun favoriteFlipsTheIconAndStoresTheFlag() {
        // The controller is kept so the launcher screen can be restarted later.
        val main = startApp()
        val detail = openDetail(main.get())
        detail.binding.imvFavorite.performClick()
        assertEquals(R.drawable.ic_favorite, heart(detail))
        // The stored flag is polled because it may be written after the click returns.
        waitFor { storedFavorite() == 1 }
        // One analytics event per tap.
        assertEquals(1, logged("FirebaseAnalytics", "set_favorite_wallpaper_event"))
        // The launcher screen lists anew as it comes back, so the wallpaper opens again as a favourite.
        main.pause().stop().restart().resume()
        assertEquals(R.drawable.ic_favorite, heart(openDetail(main.get())))
        // Taps the first detail screen again; its own state, still a favourite, flips back.
        detail.binding.imvFavorite.performClick()
        assertEquals(R.drawable.ic_no_favorite, heart(detail))
        waitFor { storedFavorite() == 0 }
    }

    @Test
    fun downloadSavesThePngAndStoresItsPath() {
        val detail = openDetail()
        val resolver = shadowOf(detail.contentResolver)
        val saved = ByteArrayOutputStream()
        // Gives the first inserted image URI, ending in media/1, a stream to capture, so the saved
        // bytes can be checked.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
        detail.binding.imvDownload.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper saved" }
        // The last insert's values carry the file name and the folder under the shared image
        // store.
        val values = resolver.insertStatements.last().contentValues
        assertEquals("Ios172.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("DCIM/Iphone14WP", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // 0x89 is the first byte of the PNG signature, so the image was encoded as PNG.
        assertEquals(0x89.toByte(), saved.toByteArray()[0])
        waitFor {
            // The stored path is that content URI's path, polled because the update may follow the
            // toast.
            app.repository.readableDatabase.rawQuery("SELECT download_path FROM wallpaper WHERE id = 1", null)
                .use { it.moveToFirst() && it.getString(0) == "/external/images/media/1" }
        }
    }

    @Test
    fun shareStartsAChooserWithTheImage() {
        val detail = openDetail()
        detail.binding.imvShare.performClick()
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // Only presence is checked, since the URI comes from the image store insert.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
    }

    /**
     * Opens the set-wallpaper dialog, taps a choice by position and waits for the toast that
     * follows.
     */
    private fun pickScreen(detail: DetailActivity, position: Int) {
        // Counting first makes the wait look for a new toast, not one from an earlier pick.
        val shown = toasts()
        detail.binding.imvSetWallpaper.performClick()
        // The dialog is shown through a fragment transaction, so the looper must run before it
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position indexes the dialog's choices: 0 home, 1 lock, 2 both.
        dialog.listView.performItemClick(null, position, position.toLong())
        waitFor { toasts() > shown }
    }

    @Test
    fun setWallpaperCropsToTheScreenAndSetsIt() {
        val detail = openDetail()
        // Position 1 sets only the lock screen, so the FLAG_LOCK bitmap is checked below.
        pickScreen(detail, 1)
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast())
        // The real size includes system bars, so the wallpaper must match the whole screen rather
        // than the app area.
        val screen = Point().also { detail.windowManager.defaultDisplay.getRealSize(it) }
        val set = shadowOf(WallpaperManager.getInstance(detail)).getBitmap(FLAG_LOCK)!!
        assertEquals(screen.x, set.width)
        assertEquals(screen.y, set.height)
    }

    @Test
    fun backShowsTheAdRequestsTheNextAndCloses() {
        val detail = openDetail()
        // One ad is loaded while the detail screen opens.
        assertEquals(1, logged("DetailImage", "Ad was loaded."))
        detail.binding.imvBack.performClick()
        assertTrue(detail.isFinishing)
        assertEquals(1, logged("DetailImage", "Ad showed fullscreen content."))
        // A next ad is requested after showing and arrives on a later main-looper pass.
        waitFor { logged("DetailImage", "Ad was loaded.") == 2 }
    }

    @Test
    fun dialogChoicesSetHomeLockOrBoth() {
        val detail = openDetail()
        val manager = WallpaperManager.getInstance(detail)
        // Each position maps to the screens whose wallpaper id must change.
        for ((position, screens) in listOf(0 to listOf(FLAG_SYSTEM), 1 to listOf(FLAG_LOCK), 2 to listOf(FLAG_SYSTEM, FLAG_LOCK))) {
            // Setting a wallpaper gives that screen a new id, so ids taken before a pick reveal
            // which screens changed.
            val before = listOf(FLAG_SYSTEM, FLAG_LOCK).associateWith { manager.getWallpaperId(it) }
            pickScreen(detail, position)
            // The filter keeps the before map's insertion order, FLAG_SYSTEM then FLAG_LOCK, so
            // the list comparison is order-stable.
            val changed = before.filter { (which, id) -> manager.getWallpaperId(which) != id }.keys.toList()
            assertEquals(screens, changed)
        }
    }

    @Test
    fun cropBitmapCutsTheRectAndScalesIt() {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            // Columns 0 and 1 stay red and columns 2 and 3 turn blue.
            for (x in 2..3) for (y in 0..1) setPixel(x, y, Color.BLUE)
        }
        // RectF(2,-3,9,2) rounds out to Rect(2,-3,9,2); intersecting with the 4x2 bitmap leaves
        // (2,0,4,2), the 2x2 blue half, scaled up to 6x3.
        val cropped = WallpaperHelper.cropBitmap(RectF(2f, -3f, 9f, 2f), 6, 3, bitmap)!!
        assertEquals(6, cropped.width)
        assertEquals(3, cropped.height)
        assertEquals(Color.BLUE, cropped.getPixel(0, 0))
        // Starting at x 5, past the right edge, the rect misses the bitmap, so intersect fails.
        assertNull(WallpaperHelper.cropBitmap(RectF(5f, 0f, 9f, 2f), 6, 3, bitmap))
        // Rect(1,1,1,1) passes intersect unchanged but is empty, which isEmpty catches.
        assertNull(WallpaperHelper.cropBitmap(RectF(1f, 1f, 1f, 1f), 6, 3, bitmap))
        // A non-positive target width or height returns null before any cropping.
        assertNull(WallpaperHelper.cropBitmap(RectF(0f, 0f, 4f, 2f), 0, 3, bitmap))
        assertNull(WallpaperHelper.cropBitmap(RectF(0f, 0f, 4f, 2f), 6, -1, bitmap))
    }

    @Test
    fun secondStartKeepsStoredWallpapersAndTheirFavorite() {
        startApp()
        val first = app.repository.getWallpapers()
        app.repository.updateFavorite(first[3].id, 1)
        // WallpaperHelper is a singleton object whose flag would still be true, so it is reset to
        // make the second start wait for its own load.
        WallpaperHelper.loaded.value = false
        startApp()
        waitFor { WallpaperHelper.loaded.value == true }
        val second = app.repository.getWallpapers()
        // Same ids and names show the second insert pass added and replaced nothing.
        assertEquals(first.map { it.id to it.fileName }, second.map { it.id to it.fileName })
        // The favourite set between starts survives the second catalogue insert.
        assertEquals(1, second[3].type)
    }
}
