/*
 * Shows and hides views through Utils.setViewVisible, hiding as GONE.
 */
package utils

import android.view.View

object ViewHelper {
    fun show(view: View) = Utils.setViewVisible(view, true)

    fun hide(view: View) = Utils.setViewVisible(view, false)
}
