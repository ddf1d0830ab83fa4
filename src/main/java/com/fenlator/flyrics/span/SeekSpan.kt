/*
 * Tappable lyric span that seeks playback to its word's start time, passing the possibly null
 * controller through unchanged.
 */
package com.fenlator.flyrics.span

import android.media.session.MediaController
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.fenlator.flyrics.MediaNotificationListenerService
import com.fenlator.flyrics.model.Word

class SeekSpan(
    private val controller: MediaController?,
    private val word: Word
) : ClickableSpan() {

    override fun onClick(widget: View) {
        MediaNotificationListenerService.seekTo(controller, word.startTime)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The base ClickableSpan draw state underlines text; this turns it off.
        ds.isUnderlineText = false
    }
}
