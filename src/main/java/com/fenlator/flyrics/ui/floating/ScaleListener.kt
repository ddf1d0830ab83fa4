/*
 * Resizes the overlay by pinching, but only in focus mode. At the start of a pinch, the wider
 * finger span fixes one axis for the whole gesture. Each step multiplies that axis's factor by the
 * span ratio, sizes the window from the focus base size, and clamps the result to the screen. When
 * the pinch ends, the height is saved and the new config goes back to the UI.
 */
package com.fenlator.flyrics.ui.floating

import android.view.ScaleGestureDetector
import android.view.WindowManager
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.utils.Utils

internal class ScaleListener(private val ui: FloatingWindowUI) : ScaleGestureDetector.OnScaleGestureListener {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Returning false turns the gesture down, so onScale is not called while focus mode is
        // off.
        if (!ui.focusMode) return false
        ui.isPinchInProgress = true
        val spanX = detector.currentSpanX
        val spanY = detector.currentSpanY
        // Equal spans give NONE, and that pinch changes neither factor.
        ui.dominantAxis = when {
            spanX > spanY -> FloatingWindowUI.DominantAxis.HORIZONTAL
            spanY > spanX -> FloatingWindowUI.DominantAxis.VERTICAL
            else -> FloatingWindowUI.DominantAxis.NONE
        }
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (!ui.focusMode) return false
        val params = ui.floatingView.layoutParams as WindowManager.LayoutParams
        when (ui.dominantAxis) {
            FloatingWindowUI.DominantAxis.HORIZONTAL -> {
                // Ratio against the previous span, so the factors compound; 300 px now over 250 px
                // before gives 1.2.
                val factor = detector.currentSpanX / detector.previousSpanX
                ui.currentScaleFactorW *= factor
            }
            FloatingWindowUI.DominantAxis.VERTICAL -> {
                val factor = detector.currentSpanY / detector.previousSpanY
                ui.currentScaleFactorH *= factor
            }
            FloatingWindowUI.DominantAxis.NONE -> {}
        }

        params.width = (ui.focusBaseWidth * ui.currentScaleFactorW).toInt()
        params.height = (ui.focusBaseHeight * ui.currentScaleFactorH).toInt()

        val screenWidth = Utils.getScreenWidth(ui.context)
        val screenHeight = Utils.getScreenHeight(ui.context)
        val minWidthPx = Utils.dpToPx(ui.context, 160)
        val minHeightPx = Utils.dpToPx(ui.context, 80)

        // Lower bounds are 160 by 80 dp, and the upper bound is the screen size.
        params.width = params.width.coerceIn(minWidthPx, screenWidth)
        params.height = params.height.coerceIn(minHeightPx, screenHeight)

        ui.windowManager.updateViewLayout(ui.floatingView, params)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        ui.isPinchInProgress = false
        val params = ui.floatingView.layoutParams as WindowManager.LayoutParams
        // Persist the resized window height in dp
        val hdp = Utils.pxToDp(ui.context, params.height)
        val config = PreferencesManager.getLyricsConfig(ui.context).copy(focusModeHeight = hdp)
        PreferencesManager.saveLyricsConfig(ui.context, config)
        // Only the height is saved; the width stays in the factor held in memory.
        ui.onConfigUpdated(config)
    }
}
