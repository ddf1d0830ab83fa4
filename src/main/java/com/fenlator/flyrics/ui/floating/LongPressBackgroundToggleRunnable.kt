/*
 * Runs once the long-press delay has passed. It flags the touch listener so the release is not
 * taken as a tap, then switches the container background between fully transparent and fully
 * opaque, keeping the visibility state in the UI.
 */
package com.fenlator.flyrics.ui.floating

import android.widget.FrameLayout
import com.fenlator.flyrics.R

internal class LongPressBackgroundToggleRunnable(
    private val touchListener: DraggableOverlayTouchListener,
    private val ui: FloatingWindowUI
) : Runnable {

    override fun run() {
        touchListener.isLongPressTriggered = true
        val bg = ui.floatingView.findViewById<FrameLayout>(R.id.floatingContainer)
        if (ui.isFloatingContainerVisible) {
            bg.background.alpha = 0
            ui.isFloatingContainerVisible = false
        } else {
            bg.background.alpha = 255
            ui.isFloatingContainerVisible = true
        }
    }
}
