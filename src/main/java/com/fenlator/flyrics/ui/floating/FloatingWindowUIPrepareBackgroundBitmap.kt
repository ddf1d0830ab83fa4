/*
 * Turns a source bitmap into the overlay background on the Default dispatcher. It crops the bitmap
 * to the target size, darkens it, then rounds the corners: 8 dp in focus mode and 16 dp otherwise,
 * converted to pixels using the display density.
 */
package com.fenlator.flyrics.ui.floating

import android.graphics.Bitmap
import android.util.TypedValue
import com.fenlator.flyrics.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloatingWindowUI.prepareBackgroundBitmap(
    bitmap: Bitmap,
    width: Int,
    height: Int,
    focusMode: Boolean
): Bitmap = withContext(Dispatchers.Default) {
    val cropped = Utils.cropBitmapToFit(bitmap, width, height)
    val darkened = Utils.darkenBitmap(cropped, 0.7f)
    val cornerRadius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        if (focusMode) 8f else 16f,
        context.resources.displayMetrics
    )
    Utils.getRoundedCornerBitmap(darkened, cornerRadius)
}
