/*
 * Colors one lyric word by playback progress, shifts its baseline, and scales stroke width for
 * background words. Before updateDrawState, either setHorizontalGradientBounds builds a feathered
 * horizontal gradient from highlight to base color, or useUniformColorFallback picks one blended
 * color; each call clears the other's result. colorAtHorizontalPosition uses the same stop math to
 * report the color at a given x. Outline strokes get a fixed color, and long words glow briefly
 * near their start.
 */
package com.fenlator.flyrics.span

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import com.fenlator.flyrics.model.Word

class ShiftPxColorSpan(
    private val word: Word,
    private val progress: Float,
    private val shiftPx: Int,
    private val color: Int,
    private val backgroundTextScale: Float,
    private val highlightColor: Int? = null,
    private val horizontalWipeHighlight: Boolean = true,
) : CharacterStyle(), UpdateAppearance {
    /**
     * Mutable copies of the constructor values; the wipe math reads the current values, while
     * totalMs, the glow and the background check read the constructor's word and progress.
     */
    var currentWord: Word = word
    var currentProgress: Float = progress
    var currentShiftPx: Int = shiftPx
    var currentColor: Int = color

    private val totalMs = word.endTime - word.startTime
    internal val currentHighlightColor = highlightColor
    /**
     * When set, this flat color overrides the gradient both in drawing and in
     * colorAtHorizontalPosition.
     */
    private var uniformFallbackColor: Int? = null
    private var gradientStartX = 0f
    private var gradientEndX = 0f
    private var gradientFeatherWidthPx = 0f
    private var fillHorizontalGradient: LinearGradient? = null

    /**
     * True also at exactly 0 or 1 progress, though no gradient is built there.
     */
    internal val hasHorizontalWipe
        get() = horizontalWipeHighlight &&
            currentHighlightColor != null &&
            currentProgress in 0f..1f

    internal fun setHorizontalGradientBounds(startX: Float, endX: Float, fillFeatherWidthPx: Float) {
        gradientStartX = minOf(startX, endX)
        gradientEndX = maxOf(startX, endX)
        gradientFeatherWidthPx = fillFeatherWidthPx.coerceAtLeast(0f)
        uniformFallbackColor = null

        val targetColor = currentHighlightColor
        val width = gradientEndX - gradientStartX
        // Without a distinct highlight color, mid-range progress or a positive width, no shader is
        // used and updateDrawState draws a flat color.
        fillHorizontalGradient = if (
            targetColor == null ||
            targetColor == currentColor ||
            currentProgress <= 0f ||
            currentProgress >= 1f ||
            width <= 0f
        ) {
            null
        } else {
            createHorizontalGradient(
                targetColor,
                calculateHorizontalWipeStops(currentProgress, width, fillFeatherWidthPx),
            )
        }
    }

    internal fun useUniformColorFallback() {
        fillHorizontalGradient = null
        // Blends base toward highlight by progress, so 0.25 lands a quarter of the way; stays null
        // when there is no highlight color.
        uniformFallbackColor = currentHighlightColor?.let {
            interpolateColor(currentColor, it, currentProgress)
        }
    }

    internal fun colorAtHorizontalPosition(x: Float): Int {
        // Uniform fallback answers every x with the same color.
        uniformFallbackColor?.let { return it }

        val targetColor = currentHighlightColor ?: return currentColor
        val progress = currentProgress
        if (progress <= 0f) return currentColor
        if (progress >= 1f) return targetColor

        val width = gradientEndX - gradientStartX
        if (width <= 0f) return currentColor

        val stops = calculateHorizontalWipeStops(progress, width, gradientFeatherWidthPx)
        // With bounds 0..100, feather 30 and progress 0.5, the stops are 0.35 and 0.65; x = 50
        // maps to 0.5, halfway through the feather, giving an even blend.
        val position = ((x - gradientStartX) / width).coerceIn(0f, 1f)
        return when {
            position <= stops.highlightEnd -> targetColor
            position >= stops.baseStart -> currentColor
            // Equal stops mean zero feather, so a hard edge splits the two colors.
            stops.baseStart <= stops.highlightEnd -> if (position < stops.baseStart) {
                targetColor
            } else {
                currentColor
            }
            else -> interpolateColor(
                targetColor,
                currentColor,
                (position - stops.highlightEnd) / (stops.baseStart - stops.highlightEnd),
            )
        }
    }

    override fun updateDrawState(tp: TextPaint?) {
        tp ?: return
        // Cleared first so a shader from an earlier pass on this paint does not carry over.
        tp.shader = null

        if (word.isBackground) {
            tp.strokeWidth *= backgroundTextScale
        }
        tp.baselineShift += currentShiftPx

        // Without wipe highlighting, the word is drawn flat in its base color.
        if (!horizontalWipeHighlight) {
            tp.color = currentColor
            applyExceptionalLongWordGlow(tp)
            return
        }

        // The outline pass returns before the shadow is cleared and never takes the gradient.
        if (tp.style == Paint.Style.STROKE) {
            tp.color = FIXED_OUTLINE_COLOR
            applyExceptionalLongWordGlow(tp)
            return
        }

        tp.clearShadowLayer()

        // The shader, when set, supplies the fill colors; otherwise completed words take the
        // highlight color and all others the base color.
        tp.color = uniformFallbackColor
            ?: if (currentProgress >= 1f) currentHighlightColor ?: currentColor else currentColor
        tp.shader = fillHorizontalGradient

        applyExceptionalLongWordGlow(tp)
    }

    private fun applyExceptionalLongWordGlow(tp: TextPaint) {
        // Glows only when the word spans over 3000 and progress lies strictly between 0 and 0.2.
        if (totalMs > 3000L && progress > 0f && progress < 0.2f) {
            tp.setShadowLayer(5f, 0f, 0f, Color.WHITE)
        }
    }

    private fun createHorizontalGradient(
        targetColor: Int,
        stops: HorizontalWipeStops,
    ): LinearGradient {
        val rangeWidth = gradientEndX - gradientStartX
        val activeEndX = gradientStartX + rangeWidth * stops.highlightEnd
        val baseStartX = gradientStartX + rangeWidth * stops.baseStart

        // Coincident ends leave nothing to blend across, so a hard-stop gradient spanning the
        // whole range is built instead.
        if (activeEndX == baseStartX) {
            val hardStop = stops.highlightEnd.coerceIn(0f, 1f)
            return LinearGradient(
                gradientStartX,
                0f,
                gradientEndX,
                0f,
                intArrayOf(targetColor, targetColor, currentColor, currentColor),
                floatArrayOf(0f, hardStop, hardStop, 1f),
                Shader.TileMode.CLAMP,
            )
        }

        // CLAMP extends the highlight left of activeEndX and the base color right of baseStartX;
        // with range 0..100 and stops 0.35 and 0.65, the blend runs from 35 to 65.
        return LinearGradient(
            activeEndX,
            0f,
            baseStartX,
            0f,
            targetColor,
            currentColor,
            Shader.TileMode.CLAMP,
        )
    }

    private fun interpolateColor(from: Int, to: Int, ratio: Float): Int {
        // Channels, alpha included, mix linearly and truncate, so 0 to 255 at 0.5 gives 127.
        val t = ratio.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(from) * (1f - t) + Color.alpha(to) * t).toInt(),
            (Color.red(from) * (1f - t) + Color.red(to) * t).toInt(),
            (Color.green(from) * (1f - t) + Color.green(to) * t).toInt(),
            (Color.blue(from) * (1f - t) + Color.blue(to) * t).toInt()
        )
    }

}
