/*
 * Picks a source bitmap for the floating window background, prepares it for the current focus mode
 * and applies it to the root frame. The source is either album art taken from the media data or a
 * bitmap generated off the calling dispatcher. The callback receives true when a prepared bitmap
 * was applied and false when the rounded default drawable was used instead. Every branch that
 * touches the frame first confirms that requestId still matches the UI's background generation, so
 * an outdated request cannot overwrite a newer one.
 */
package com.fenlator.flyrics.ui.floating

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundUpdate(
    private val useAlbumArtwork: Boolean,
    private val ui: FloatingWindowUI,
    private val mediaData: FloatingWindowService.MediaData,
    private val requestId: Long,
    private val rootFrame: FrameLayout,
    private val onBackgroundUpdated: (Boolean) -> Unit,
    private val width: Int,
    private val height: Int
) {
    suspend fun update() {
        try {
            val artBitmap: Bitmap? = if (useAlbumArtwork) {
                ui.getAlbumArtBitmap(mediaData)
            } else {
                // Generation runs on Dispatchers.Default, so building the bitmap does not block
                // the caller's thread.
                withContext(Dispatchers.Default) { createBackgroundBitmap(width, height) }
            }
            val preparedBackground = artBitmap?.let {
                ui.prepareBackgroundBitmap(
                    it,
                    width,
                    height,
                    ui.focusMode
                )
            }

            // A newer background request has superseded this one
            if (requestId != ui.backgroundRequestGeneration) {
                return
            }

            if (artBitmap != null && preparedBackground != null) {
                ui.applyPreparedBackground(rootFrame, artBitmap, preparedBackground)
                onBackgroundUpdated(true)
            } else {
                // With no source bitmap, the remembered bitmap is cleared before the default
                // drawable is shown.
                ui.lastAlbumArtBitmap = null
                rootFrame.setBackgroundResource(R.drawable.rounded_bg)
                onBackgroundUpdated(false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error(
                "FloatingWindowUI",
                ui.context.getString(R.string.log_exception_occurred, e.message)
            )
            if (requestId == ui.backgroundRequestGeneration) {
                ui.lastAlbumArtBitmap = null
                rootFrame.setBackgroundResource(R.drawable.rounded_bg)
                onBackgroundUpdated(false)
            }
        }
    }
}
