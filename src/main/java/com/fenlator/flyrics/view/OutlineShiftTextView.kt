/*
 * Draws text in two passes, an outline stroke and then a fill, and can draw small ruby text above
 * chosen character ranges. On each frame, onDraw looks for the nearest ScrollView ancestor and
 * skips drawing when the view lies more than 50dp outside its visible band. It then sets padding
 * and line spacing to make room for the rubies and pushes pixel wipe bounds into each
 * ShiftPxColorSpan. After that it draws the base text and then the rubies. Each ruby character
 * takes its color and vertical shift from the span state under its x position. Offsets in the
 * matches given to setPrecomputedRubyMatches index both lineText and the view's layout, so that
 * string must be the text shown.
 */
package com.fenlator.flyrics.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Spanned
import android.text.TextPaint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.RubyInfo
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.span.FIXED_OUTLINE_COLOR
import com.fenlator.flyrics.span.ShiftPxColorSpan
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The default style attribute is textViewStyle, so the generated overloads inflate from XML like a
 * plain TextView.
 */
class OutlineShiftTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Used as the stroke color only by the legacy draw path; the wipe path strokes with
     * FIXED_OUTLINE_COLOR instead.
     */
    var finalColor: Int = 0xFFFF0000.toInt()
    var fillBackgroundColor: Int = 0xFF00FFFF.toInt()
    /**
     * Fill color for the base text's fill pass and the default color of ruby characters that no
     * span covers.
     */
    var fillColor: Int = 0xFFFFFF00.toInt()
    var finalBackgroundColor: Int = 0xFFFF00FF.toInt()
    /**
     * Stroke width in pixels for the outline pass of both draw paths.
     */
    var strokeWidth = 10f
    var agent: Agent = Agent("", "")
    /**
     * Only its absolute value is read: onDraw adds it to line spacing and bottom padding, so a
     * value of -12 and a value of 12 give the same space.
     */
    var maxShiftPxMinus: Float = 0f
    /**
     * Read only to convert the 50dp cull tolerance to pixels, so it should hold the device's
     * metrics.
     */
    var displayMetrics: DisplayMetrics = DisplayMetrics()
    /**
     * Chooses between the wipe draw path and the legacy one, and turns span bound updates on or
     * off.
     */
    var horizontalWipeHighlight: Boolean = true
    private var lineText: String = ""
    private var precomputedMatches: List<RubyInfo> = emptyList()

    /**
     * Ruby text size as a fraction of the base text size; overlap resolution lowers a ruby's scale
     * below this, down to 0.3.
     */
    val normalScale = 0.5f
    
    /**
     * Replaces both the text and its matches together and redraws; any match whose offsets fall
     * outside text is skipped when drawn.
     */
    fun setPrecomputedRubyMatches(text: String, matches: List<RubyInfo>) {
        lineText = text
        precomputedMatches = matches
        invalidate()
    }
    
    /**
     * Walks up the parent chain and returns the nearest ScrollView; it stops at the first parent
     * that is not a View, such as the root of the view hierarchy.
     */
    private fun findScrollViewParent(view: View): ScrollView? {
        var parent = view.parent
        while (parent != null) {
            if (parent is ScrollView) {
                return parent
            }
            if (parent !is View) {
                break
            }
            parent = parent.parent
        }
        return null
    }
    
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // With no ScrollView ancestor there is no culling, no outline and no rubies: only span
        // bounds are updated and the default TextView drawing runs.
        val scrollView = findScrollViewParent(this)
        if (scrollView == null) {
            updateHorizontalWipeBounds()
            super.onDraw(canvas)
            return
        }
        
        val scrollY = scrollView.scrollY
        val scrollViewHeight = scrollView.height
        
        val tolerance = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            displayMetrics
        ).toInt()
        
        // Culls by comparing this view's top and bottom, which are in its direct parent's
        // coordinates, with the ScrollView's scroll band widened by the tolerance. Example:
        // scrollY 1000, height 800, tolerance 100px gives a band of 900..1900, so a view with
        // bottom 850 draws nothing.
        if (this.bottom < scrollY - tolerance || this.top > scrollY + scrollViewHeight + tolerance) {
            return
        }
        
        // Half the text size is reserved above the text only when rubies exist; for a text size of
        // 40 that is 20px.
        val topPadding = if (lineText.isEmpty() || precomputedMatches.isEmpty()) 0 else (paint.textSize / 2f).toInt()
        val bottomPadding = if (lineText.isEmpty() || precomputedMatches.isEmpty()) 0 else (paint.textSize / 2f).toInt()
        
        // The extra line spacing leaves room between lines for shifted characters and for the ruby
        // row of the next line.
        setLineSpacing(abs(maxShiftPxMinus) + bottomPadding, 1f)
        val extraSpace = abs(maxShiftPxMinus).toInt()
        setPadding(paddingLeft, topPadding, paddingRight, extraSpace)
        
        updateHorizontalWipeBounds()
        drawBaseTextWithOutline(canvas)
        drawRubies(canvas)
    }

    /**
     * Draws the text twice through the shared paint, once as stroke and once as fill. Each pass
     * starts from a saved copy so that stroke settings do not leak into the fill pass. The finally
     * block restores the paint even if a draw throws. The fill pass clears the shadow layer, so
     * only the outline casts a shadow.
     */
    private fun drawBaseTextWithOutline(canvas: Canvas) {
        if (!horizontalWipeHighlight) {
            drawLegacyBaseTextWithOutline(canvas)
            return
        }

        val originalPaint = TextPaint(paint)
        try {
            paint.set(originalPaint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = FIXED_OUTLINE_COLOR
            paint.shader = null
            super.onDraw(canvas)

            paint.set(originalPaint)
            paint.style = Paint.Style.FILL
            paint.color = fillColor
            paint.shader = null
            paint.clearShadowLayer()
            super.onDraw(canvas)
        } finally {
            paint.set(originalPaint)
        }
    }

    /**
     * Older two-pass path: it restores only style, stroke width and color afterwards, and strokes
     * in finalColor instead of the fixed outline color.
     */
    private fun drawLegacyBaseTextWithOutline(canvas: Canvas) {
        val originalStyle = paint.style
        val originalStrokeWidth = paint.strokeWidth
        val originalColor = paint.color

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = finalColor
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        paint.color = fillColor
        super.onDraw(canvas)

        paint.style = originalStyle
        paint.strokeWidth = originalStrokeWidth
        paint.color = originalColor
    }

    /**
     * Gives each wipe-enabled span the pixel x range it covers, so the span can place its color
     * gradient. The fade width is 0.3 times the text size, for example 12px at size 40. Spans that
     * cross lines, or that have zero width, are switched to one uniform color.
     */
    private fun updateHorizontalWipeBounds() {
        if (!horizontalWipeHighlight) return
        val spanned = text as? Spanned ?: return
        val textLayout = layout ?: return
        if (spanned.isEmpty()) return

        val spans = spanned.getSpans(0, spanned.length, ShiftPxColorSpan::class.java)
        val fadeWidth = paint.textSize * 0.3f

        for (span in spans) {
            if (!span.hasHorizontalWipe) continue
            // Offsets are clamped to the text length so that the layout is never queried out of
            // range.
            val start = spanned.getSpanStart(span).coerceIn(0, spanned.length)
            val end = spanned.getSpanEnd(span).coerceIn(0, spanned.length)
            if (start >= end) continue

            val line = textLayout.getLineForOffset(start)
            if (line != textLayout.getLineForOffset(end - 1)) {
                span.useUniformColorFallback()
                continue
            }

            val spanStartX = textLayout.getPrimaryHorizontal(start)
            // When end falls on the next line, getPrimaryHorizontal(end) would give an x on that
            // line, so the line's trailing edge is used instead: the right edge for left-to-right
            // paragraphs and the left edge otherwise.
            val spanEndX = if (end == spanned.length || textLayout.getLineForOffset(end) == line) {
                textLayout.getPrimaryHorizontal(end)
            } else if (textLayout.getParagraphDirection(line) >= 0) {
                textLayout.getLineRight(line)
            } else {
                textLayout.getLineLeft(line)
            }

            if (spanStartX == spanEndX) {
                span.useUniformColorFallback()
                continue
            }
            span.setHorizontalGradientBounds(spanStartX, spanEndX, fadeWidth)
        }
    }

    @SuppressLint("DrawAllocation")
    private fun drawRubies(canvas: Canvas) {
        val textLayout = layout ?: return
        if (lineText.isEmpty() || precomputedMatches.isEmpty()) return

        // The fields after rubyText are filled in by computePlacement and are recomputed each time
        // the scale changes.
        data class RubyPlacement(
            val match: RubyInfo,
            val lineIndex: Int,
            val baseStartX: Float,
            val baseEndX: Float,
            val centerX: Float,
            val lineLeft: Float,
            val lineRight: Float,
            val baseline: Int,
            val rubyText: String,
            var scale: Float = normalScale,
            var finalFullLeft: Float = 0f,
            var finalFullRubyWidth: Float = 0f,
            var finalRubyBaselineY: Float = 0f,
            var rect: RectF = RectF()
        )

        // A span clipped to one ruby's range and line, with x values in ascending order and colors
        // sampled at both ends.
        data class SpanSegment(
            val spanXStart: Float,
            val spanXEnd: Float,
            val colorStart: Int,
            val colorEnd: Int,
            val shiftPxStart: Int,
            val shiftPxEnd: Int,
            val progressStart: Float,
            val progressEnd: Float,
            val currentWord: Word,
            val colorSpan: ShiftPxColorSpan
        )

        // The end x is measured as the last character's start plus its measured width, not as
        // getPrimaryHorizontal(endOffset), which at a line break would report a position on the
        // next line. The returned match carries this piece's own offsets.
        fun createPlacement(lineIndex: Int, startOffset: Int, endOffset: Int, rubyText: String): RubyPlacement? {
            if (startOffset < 0 || endOffset > lineText.length || startOffset >= endOffset) return null
            
            val baseline = textLayout.getLineBaseline(lineIndex)
            val lineLeft = textLayout.getLineLeft(lineIndex)
            val lineRight = textLayout.getLineRight(lineIndex)
            
            val baseStartX = textLayout.getPrimaryHorizontal(startOffset)
            val lastCharOffset = endOffset - 1
            val lastCharText = lineText.substring(lastCharOffset, endOffset)
            val lastCharEndX = textLayout.getPrimaryHorizontal(lastCharOffset) + paint.measureText(lastCharText)
            
            val centerX = (baseStartX + lastCharEndX) / 2f
            return RubyPlacement(RubyInfo(rubyText, startOffset, endOffset), lineIndex, baseStartX, lastCharEndX, centerX, lineLeft, lineRight, baseline, rubyText)
        }

        // Centers the ruby over its base and then slides it into the line bounds; the right-edge
        // check runs last, so it wins when the ruby is wider than the line. Example: line from 0
        // to 300, width 50, center 10 gives a start of -15, which is moved to a left of 0 and a
        // right of 50.
        fun computePlacement(fullRubyPaint: Paint, placement: RubyPlacement) {
            fullRubyPaint.textSize = paint.textSize * placement.scale
            val fullRubyWidth = fullRubyPaint.measureText(placement.rubyText)
            val fullCenterX = placement.centerX
            val fullStartX = fullCenterX - fullRubyWidth / 2f
            val fullEndX = fullStartX + fullRubyWidth

            var finalFullLeft = fullStartX
            var finalFullRight = fullEndX
            if (finalFullLeft < placement.lineLeft) {
                finalFullLeft = placement.lineLeft
                finalFullRight = finalFullLeft + fullRubyWidth
            }
            if (finalFullRight > placement.lineRight) {
                finalFullRight = placement.lineRight
                finalFullLeft = finalFullRight - fullRubyWidth
            }

            // 正常缩放时罗马音的基线
            var baseY = placement.baseline.toFloat() - paint.textSize * normalScale
            // Example at text size 40 and baseline 100: the normal ruby baseline is 80, with its
            // top at 60, and shiftedBaseY is 70.
            val shiftedBaseY = baseY - paint.textSize * normalScale / 2f
            
            // 罗马音被缩小时，按当前字号重新计算基线
            if (placement.scale != normalScale) {
                // At scale 0.4 the ruby size is 16, so baseY = 70 - 8 + 16 = 78 and its top is 62;
                // a smaller ruby's top sits lower than a full-size ruby's top of 60.
                baseY = shiftedBaseY - fullRubyPaint.textSize / 2f + fullRubyPaint.textSize
            }
            
            val fullRubyTop = baseY - fullRubyPaint.textSize
            val fullRubyBottom = baseY
            placement.finalFullLeft = finalFullLeft
            placement.finalFullRubyWidth = fullRubyWidth
            placement.finalRubyBaselineY = baseY
            placement.rect = RectF(finalFullLeft, fullRubyTop, finalFullRight, fullRubyBottom)
        }

        // Returns the spans under [start, end), clipped also to the given line, as segments sorted
        // by x.
        fun buildSpanSegmentsForRange(spanned: Spanned, start: Int, end: Int, lineIndex: Int): List<SpanSegment> {
            if (start < 0 || end > lineText.length || start >= end) return emptyList()
            val spans = spanned.getSpans(start, end, ShiftPxColorSpan::class.java)
            if (spans.isEmpty()) return emptyList()
            
            val segments = mutableListOf<SpanSegment>()
            val lineStartOffset = textLayout.getLineStart(lineIndex)
            val lineEndOffset = textLayout.getLineEnd(lineIndex)
            
            for (span in spans) {
                val spanStart = spanned.getSpanStart(span)
                val spanEnd = spanned.getSpanEnd(span)
                val effectiveStart = maxOf(start, spanStart, lineStartOffset)
                val effectiveEnd = minOf(end, spanEnd, lineEndOffset)
                if (effectiveStart >= effectiveEnd) continue
                
                val spanXStart = textLayout.getPrimaryHorizontal(effectiveStart)
                // Uses the same line-edge fallback as updateHorizontalWipeBounds when the clipped
                // end falls on the next line.
                val spanXEnd = if (effectiveEnd == spanned.length || textLayout.getLineForOffset(effectiveEnd) == lineIndex) {
                    textLayout.getPrimaryHorizontal(effectiveEnd)
                } else {
                    if (textLayout.getParagraphDirection(lineIndex) >= 0) {
                        textLayout.getLineRight(lineIndex)
                    } else {
                        textLayout.getLineLeft(lineIndex)
                    }
                }
                
                // In right-to-left text the start x can exceed the end x, so the two are swapped
                // to keep spanXStart <= spanXEnd.
                val finalSpanXStart = minOf(spanXStart, spanXEnd)
                val finalSpanXEnd = maxOf(spanXStart, spanXEnd)
                
                segments.add(SpanSegment(
                    finalSpanXStart,
                    finalSpanXEnd,
                    span.colorAtHorizontalPosition(finalSpanXStart),
                    span.colorAtHorizontalPosition(finalSpanXEnd),
                    span.currentShiftPx,
                    span.currentShiftPx,
                    span.currentProgress,
                    span.currentProgress,
                    span.currentWord,
                    span
                ))
            }
            
            return segments.sortedBy { it.spanXStart }
        }

        // Rubies are grouped by line, because overlap is only resolved among rubies on the same
        // line.
        val placementsByLine = mutableMapOf<Int, MutableList<RubyPlacement>>()
        for (match in precomputedMatches) {
            val startOffset = match.startOffset
            val endOffset = match.endOffset
            if (startOffset < 0 || endOffset > lineText.length || startOffset >= endOffset) continue
            
            val startLine = textLayout.getLineForOffset(startOffset)
            val endLine = textLayout.getLineForOffset(endOffset - 1)
            
            if (startLine == endLine) {
                val placement = createPlacement(startLine, startOffset, endOffset, match.rubyText)
                if (placement != null) {
                    placementsByLine.getOrPut(startLine) { mutableListOf() }.add(placement)
                }
            } else {
                // A match that crosses lines is split, and each line gets a share of the ruby text
                // in proportion to its characters. Example: 6 base characters with ruby text of 9
                // characters, 4 of them on the first line: round(4/6*9) = 6 characters go to the
                // first line, and the last line takes the remaining 3.
                var remainingChars = endOffset - startOffset
                var remainingRubyText = match.rubyText
                var rubyTextStart = 0
                
                for (line in startLine..endLine) {
                    val lineStart = textLayout.getLineStart(line)
                    val lineEnd = textLayout.getLineEnd(line)
                    val effectiveStart = maxOf(startOffset, lineStart)
                    val effectiveEnd = minOf(endOffset, lineEnd)
                    
                    if (effectiveStart < effectiveEnd) {
                        val charsInThisLine = effectiveEnd - effectiveStart
                        val rubyLengthToTake = if (line == endLine) {
                            remainingRubyText.length
                        } else {
                            ((charsInThisLine.toFloat() / remainingChars) * remainingRubyText.length).roundToInt().coerceAtMost(remainingRubyText.length)
                        }
                        
                        // If rounding gives zero, this line gets no ruby and its characters stay
                        // counted in remainingChars, so they enlarge the share of the lines after
                        // it.
                        if (rubyLengthToTake > 0) {
                            val rubyTextSegment = match.rubyText.substring(rubyTextStart, rubyTextStart + rubyLengthToTake)
                            val placement = createPlacement(line, effectiveStart, effectiveEnd, rubyTextSegment)
                            if (placement != null) {
                                placementsByLine.getOrPut(line) { mutableListOf() }.add(placement)
                            }
                            
                            remainingChars -= charsInThisLine
                            rubyTextStart += rubyLengthToTake
                            remainingRubyText = remainingRubyText.substring(rubyLengthToTake)
                        }
                    }
                }
            }
        }
        
        // A copy of the text paint, so that changing the ruby size and color never touches the
        // paint used for the base text.
        val rubyPaint = Paint(paint)
        rubyPaint.style = Paint.Style.FILL
        rubyPaint.color = this.fillColor
        
        for (placements in placementsByLine.values) {
            for (placement in placements) {
                // Scales are reset on every frame, so shrinking from the last frame does not carry
                // over.
                placement.scale = normalScale
                computePlacement(rubyPaint, placement)
            }
            
            // Whenever two ruby rects intersect, each one above the new cap is set to 0.01 below
            // the smaller of the two scales, for example 0.5 and 0.5 both become 0.49. The pass
            // repeats until nothing changes. Scales only go down, and the cap never goes below
            // 0.3, so pairs that still intersect at 0.3 end the loop.
            var hasOverlap = true
            while (hasOverlap) {
                hasOverlap = false
                for (i in placements.indices) {
                    for (j in i + 1 until placements.size) {
                        val p1 = placements[i]
                        val p2 = placements[j]
                        if (RectF.intersects(p1.rect, p2.rect)) {
                            val maxScale = maxOf(minOf(p1.scale, p2.scale) - 0.01f, 0.3f)
                            if (p1.scale > maxScale || p2.scale > maxScale) {
                                if (p1.scale > maxScale) {
                                    p1.scale = maxScale
                                    computePlacement(rubyPaint, p1)
                                }
                                if (p2.scale > maxScale) {
                                    p2.scale = maxScale
                                    computePlacement(rubyPaint, p2)
                                }
                                hasOverlap = true
                            }
                        }
                    }
                }
            }
        }

        for ((lineIndex, placements) in placementsByLine) {
            val spannedText = text as? Spanned
            
            for (placement in placements) {
                val rubyText = placement.rubyText
                val rubyLength = rubyText.length
                if (rubyLength <= 0) continue
                
                // The match offsets here are this piece's own, and segments are also clipped to
                // lineIndex, so a split ruby sees only spans on its own line.
                val segments: List<SpanSegment> = spannedText?.let { st ->
                    buildSpanSegmentsForRange(st, placement.match.startOffset, placement.match.endOffset, lineIndex)
                } ?: emptyList()
                
                for (charIndex in 0 until rubyLength) {
                    // Spreads the ruby characters evenly across the base range: with 3 characters,
                    // progress is 0, 0.5 and 1, so they sample the start, middle and end x of the
                    // base.
                    val progress = if (rubyLength > 1) charIndex.toFloat() / (rubyLength - 1) else 0f
                    val charX = placement.baseStartX + (placement.baseEndX - placement.baseStartX) * progress
                    
                    // With no spans under the ruby, each character keeps the fill color and has no
                    // shift.
                    var color = this.fillColor
                    var shiftY = 0
                    var finalBackgroundOffset = 0f
                    
                    if (segments.isNotEmpty()) {
                        // startSeg is the last segment that starts at or before charX, and endSeg
                        // is the first that ends at or after it; they are equal when charX lies
                        // inside one segment.
                        val startSeg = segments.lastOrNull { it.spanXStart <= charX }
                        val endSeg = segments.firstOrNull { it.spanXEnd >= charX }
                        
                        // 简单的判断逻辑：如果当前或相邻的segment通过isBackground判断是背景音
                        if (startSeg != null && startSeg.currentWord.isBackground) {
                            // 背景音情况：向下偏移 0.2 倍字号
                            finalBackgroundOffset = 0.2f * this.textSize
                        } else if (endSeg != null && endSeg.currentWord.isBackground) {
                            // 背景音情况：向下偏移 0.2 倍字号
                            finalBackgroundOffset = 0.2f * this.textSize
                        }
                        
                        // The span samples its own color at this exact x, so the ruby follows the
                        // wipe gradient.
                        if (startSeg != null && startSeg == endSeg) {
                            color = startSeg.colorSpan.colorAtHorizontalPosition(charX)
                            shiftY = startSeg.shiftPxStart
                        } else if (startSeg != null && endSeg != null) {
                            // charX lies in a gap between two segments, so the color is blended
                            // across the gap. A gap of zero width is replaced by 1 to avoid
                            // dividing by zero.
                            val segmentWidth = endSeg.spanXStart - startSeg.spanXEnd
                            val actualWidth = if (segmentWidth == 0f) 1f else segmentWidth
                            val fraction = (charX - startSeg.spanXEnd) / actualWidth
                            color = interpolateColor(startSeg.colorEnd, endSeg.colorStart, fraction.coerceIn(0f, 1f))
                            shiftY = (startSeg.shiftPxEnd + (endSeg.shiftPxStart - startSeg.shiftPxEnd) * fraction).toInt()
                        } else if (startSeg != null) {
                            // Only a segment to the left exists, so the character uses the end
                            // color of the last segment that ends before charX.
                            val actualStartSeg = segments.lastOrNull { it.spanXEnd <= charX } ?: segments.firstOrNull { it.spanXEnd <= charX }
                            if (actualStartSeg != null) {
                                // The character lies right of this segment's end.
                                color = actualStartSeg.colorEnd
                                shiftY = actualStartSeg.shiftPxStart
                            }
                        } else if (endSeg != null) {
                            // Only a segment to the right exists, so the character uses the start
                            // color of the first segment that starts after charX.
                            val actualEndSeg = segments.firstOrNull { it.spanXStart >= charX } ?: endSeg
                            color = actualEndSeg.colorStart
                            shiftY = actualEndSeg.shiftPxStart
                        }
                    }
                    
                    rubyPaint.color = color
                    // 应用额外的背景音偏移量
                    val baseRubyY = placement.finalRubyBaselineY + shiftY + finalBackgroundOffset
                    // Characters sit in equal slots across the measured ruby width, not at their
                    // own glyph widths. Example: a width of 60 for 3 characters gives slots
                    // starting at +0, +20 and +40.
                    val charWidth = placement.finalFullRubyWidth / rubyLength
                    val rubyCharLeft = placement.finalFullLeft + charIndex * charWidth
                    val rubyChar = rubyText.substring(charIndex, charIndex + 1)
                    canvas.drawText(rubyChar, rubyCharLeft, baseRubyY, rubyPaint)
                }
            }
        }
    }

    /**
     * Blends each ARGB channel linearly and truncates the result toward zero. Example: a channel
     * going from 0 to 255 at fraction 0.5 gives 127.
     */
    private fun interpolateColor(colorStart: Int, colorEnd: Int, fraction: Float): Int {
        val startA = (colorStart shr 24) and 0xFF
        val startR = (colorStart shr 16) and 0xFF
        val startG = (colorStart shr 8) and 0xFF
        val startB = colorStart and 0xFF

        val endA = (colorEnd shr 24) and 0xFF
        val endR = (colorEnd shr 16) and 0xFF
        val endG = (colorEnd shr 8) and 0xFF
        val endB = colorEnd and 0xFF

        val a = (startA + (endA - startA) * fraction).toInt().coerceIn(0, 255)
        val r = (startR + (endR - startR) * fraction).toInt().coerceIn(0, 255)
        val g = (startG + (endG - startG) * fraction).toInt().coerceIn(0, 255)
        val b = (startB + (endB - startB) * fraction).toInt().coerceIn(0, 255)

        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
