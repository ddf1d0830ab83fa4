/*
 * Stateless helpers for converting display units, formatting time labels and processing bitmaps.
 * Each bitmap function draws into a new ARGB_8888 bitmap and only reads its input.
 */
package com.fenlator.flyrics.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

object Utils {

    /**
     * Multiplies by the display density and rounds half up: 10 dp at density 2.75 is 27.5, which
     * gives 28 px.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    /**
     * The inverse of dpToPx. Both functions round, so a round trip can be off by one unit.
     */
    fun pxToDp(context: Context, px: Int): Int =
        (px / context.resources.displayMetrics.density).roundToInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** Formats milliseconds as "m:ss", e.g. 83000 -> "1:23". */
    fun formatMs(ms: Long): String {
        // Integer division drops the leftover milliseconds, and minutes never roll into hours:
        // 3,723,000 ms gives "62:03".
        val totalSeconds = ms / 1000
        return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
    }

    /** Scales the bitmap to cover width x height and crops the centre. */
    fun cropBitmapToFit(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Taking the larger ratio makes the scaled image cover the target on both axes, and the
        // source rect is the target size mapped back. For example, a 400x200 bitmap into 100x100
        // gives scale 0.5 and a 200x200 source starting at left 100, top 0. coerceIn keeps that
        // rect non-empty and inside the bitmap.
        val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val srcWidth = (width / scale).roundToInt().coerceIn(1, bitmap.width)
        val srcHeight = (height / scale).roundToInt().coerceIn(1, bitmap.height)
        val left = (bitmap.width - srcWidth) / 2
        val top = (bitmap.height - srcHeight) / 2
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(
            bitmap,
            Rect(left, top, left + srcWidth, top + srcHeight),
            Rect(0, 0, width, height),
            Paint(Paint.FILTER_BITMAP_FLAG)
        )
        return result
    }

    /** Multiplies the RGB channels by factor (alpha kept): 0.7 leaves 70% of the brightness. */
    fun darkenBitmap(bitmap: Bitmap, factor: Float): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setScale(factor, factor, factor, 1f) })
        }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    fun getRoundedCornerBitmap(bitmap: Bitmap, radiusPx: Float): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radiusPx, radiusPx, paint)
        // The rounded rect is drawn first as a mask. SRC_IN then keeps bitmap pixels only where
        // the mask has alpha, and the anti-aliased edge leaves the corners partly transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
