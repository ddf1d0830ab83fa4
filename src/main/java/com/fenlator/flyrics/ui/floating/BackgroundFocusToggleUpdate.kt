/*
 * Prepares the floating window's background from a bitmap that is already loaded, using the UI's
 * current focus mode, and then applies it to the root frame. The request id is checked against the
 * UI's background generation after preparation, because preparation suspends and a newer request
 * may have started meanwhile. A stale run neither applies its result nor resets the background
 * when it fails.
 */
package com.fenlator.flyrics.ui.floating

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import java.util.concurrent.CancellationException

class BackgroundFocusToggleUpdate(
    private val ui: FloatingWindowUI,
    private val bitmap: Bitmap,
    private val width: Int,
    private val height: Int,
    private val requestId: Long,
    private val rootFrame: FrameLayout
) {
    suspend fun update() {
        try {
            val preparedBackground = ui.prepareBackgroundBitmap(
                bitmap,
                width,
                height,
                ui.focusMode
            )

            // A newer background request has superseded this one
            if (requestId != ui.backgroundRequestGeneration) {
                return
            }

            ui.applyPreparedBackground(rootFrame, bitmap, preparedBackground)
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop instead of falling back to the
            // default background.
            throw e
        } catch (e: Exception) {
            Logger.error(
                "FloatingWindowUI",
                ui.context.getString(R.string.log_exception_occurred, e.message)
            )
            if (requestId == ui.backgroundRequestGeneration) {
                rootFrame.setBackgroundResource(R.drawable.rounded_bg)
            }
        }
    }
}
