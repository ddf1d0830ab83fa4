/*
 * Moves the floating window with one finger and turns a tap into focus mode. On ACTION_DOWN,
 * onTouch stores the window's position and the finger's raw screen position in fields. Each drag
 * MOVE then places the window at that start plus the finger's total shift, through
 * WindowManager.updateViewLayout. A release with no drag calls the UI's focus toggle and then its
 * background update, in that order.
 */
package com.fenlator.flyrics.ui.theme

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.fenlator.flyrics.ui.floating.FloatingWindowUI
import kotlin.math.abs

/**
 * Outside focus mode: one finger drags the window, and a tap enters focus mode. In focus mode
 * the draggable overlay's listener takes over.
 */
class FloatingWindowTouchListener(
    private val params: WindowManager.LayoutParams,
    private val windowManager: WindowManager,
    private val floatingView: View,
    private val ui: FloatingWindowUI,
) : View.OnTouchListener {

    /**
     * This is the raw pixel distance a finger must move before the touch counts as a drag.
     */
    private val CLICK_THRESHOLD = 10
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isDragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Masking removes the pointer-index bits, so a second finger's POINTER_DOWN or POINTER_UP
        // matches no branch and returns false.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - initialTouchX
                val dy = event.rawY - initialTouchY
                // Each axis is tested on its own: a shift of (8, 12) px starts a drag and (8, 9)
                // does not. Once set, the flag stays until the next DOWN.
                if (!isDragging && (abs(dx) > CLICK_THRESHOLD || abs(dy) > CLICK_THRESHOLD)) {
                    isDragging = true
                }
                if (isDragging) {
                    // Offsets come from the DOWN position, not from per-event deltas, so rounding
                    // never adds up: a start x of 200 and a shift of 35.7 gives 235.
                    params.x = initialX + dx.toInt()
                    params.y = initialY + dy.toInt()
                    windowManager.updateViewLayout(floatingView, params)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging) {
                    ui.toggleFocusMode(true)
                    ui.updateBackgroundByFocusToggle()
                }
                return true
            }
        }
        return false
    }
}
