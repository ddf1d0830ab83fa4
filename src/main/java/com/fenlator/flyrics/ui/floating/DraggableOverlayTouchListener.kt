/*
 * Moves the floating overlay with a one-finger drag, treats a short one-finger tap as a focus-mode
 * toggle, and schedules a long-press action that is cancelled if the gesture turns into a drag,
 * gains a second finger or ends first. Each event goes to the UI's scale detector before anything
 * else, so pinches reach both handlers. What ACTION_DOWN records (the window origin, the raw touch
 * point, the flags and the pointer count) is what later MOVE and UP events are compared against.
 */
package com.fenlator.flyrics.ui.floating

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.max

internal class DraggableOverlayTouchListener(private val ui: FloatingWindowUI) : android.view.View.OnTouchListener {

    /**
     * Distance in pixels a finger may move on either axis before the gesture becomes a drag; for
     * example, a move of 8 px across and 11 px down passes it on the y axis.
     */
    private val CLICK_THRESHOLD = 10
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * The long-press runnable sets this so that the ACTION_UP which follows is not also taken as a
     * tap.
     */
    internal var isLongPressTriggered = false
    private var isDragging = false
    private val longPressTimeout = android.view.ViewConfiguration.getLongPressTimeout().toLong()
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    /**
     * Highest pointer count since the last DOWN; a tap counts only if it stayed at 1.
     */
    private var maxPointerCountDuringGesture = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: android.view.View, event: MotionEvent): Boolean {
        ui.scaleGestureDetector.onTouchEvent(event)
        val pointerCount = event.pointerCount
        maxPointerCountDuringGesture = max(maxPointerCountDuringGesture, pointerCount)

        val params = ui.floatingView.layoutParams as WindowManager.LayoutParams
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                // Raw screen coordinates are used because the window itself moves under the
                // finger, which would shift view-relative coordinates.
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isDragging = false
                isLongPressTriggered = false
                maxPointerCountDuringGesture = 1

                longPressRunnable = LongPressBackgroundToggleRunnable(this, ui)
                longPressHandler.postDelayed(longPressRunnable!!, longPressTimeout)
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                longPressHandler.removeCallbacks(longPressRunnable!!)
            }
            MotionEvent.ACTION_MOVE -> {
                if (pointerCount > 1) {
                    longPressHandler.removeCallbacks(longPressRunnable!!)
                    return true
                }
                val dx = event.rawX - initialTouchX
                val dy = event.rawY - initialTouchY

                if (!isDragging && (abs(dx) > CLICK_THRESHOLD || abs(dy) > CLICK_THRESHOLD)) {
                    isDragging = true
                    longPressHandler.removeCallbacks(longPressRunnable!!)
                }
                if (isDragging) {
                    // The offset is added to the origin saved at DOWN rather than summed per
                    // event; an origin x of 100 and a dx of 42.7 give x = 142.
                    params.x = initialX + dx.toInt()
                    params.y = initialY + dy.toInt()
                    ui.windowManager.updateViewLayout(ui.floatingView, params)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                longPressHandler.removeCallbacks(longPressRunnable!!)
                if (!isDragging && !isLongPressTriggered && !ui.isPinchInProgress && maxPointerCountDuringGesture == 1) {
                    ui.toggleFocusMode(false)
                    ui.updateBackgroundByFocusToggle()
                }
                return true
            }
            // A cancelled stream ends the gesture like a release, without the tap.
            MotionEvent.ACTION_CANCEL -> {
                longPressHandler.removeCallbacks(longPressRunnable!!)
            }
        }
        // Returning false lets the view's own touch handling see the events this listener does not
        // consume.
        return false
    }

}
