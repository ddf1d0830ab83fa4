/*
 * Makes an opaque black ARGB_8888 bitmap of the given size.
 */
package com.fenlator.flyrics.ui.floating

import android.graphics.Bitmap
import android.graphics.Color

internal fun createBackgroundBitmap(width: Int, height: Int): Bitmap {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
    }
}
