/*
 * Screen size, image sharing and view visibility helpers.
 */
package utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.provider.MediaStore
import android.view.Display
import android.view.View

object Utils {
    /** The display size that the app can use, without the system bars. */
    @Suppress("DEPRECATION")
    fun getDisplaySize(resources: Resources, display: Display): Point = Point().also { display.getSize(it) }

    @Suppress("DEPRECATION")
    fun shareImage(context: Context, bitmap: Bitmap) {
        // insertImage saves the bitmap to the shared image store and returns its URI as a string,
        // which the send intent then streams.
        val uri = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "wallpaper", null)
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
        context.startActivity(Intent.createChooser(send, null))
    }

    fun setViewVisible(view: View, visible: Boolean) {
        // GONE, not INVISIBLE, so a hidden view also gives up its layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
