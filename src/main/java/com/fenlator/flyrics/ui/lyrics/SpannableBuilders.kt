/*
 * Builds the styled text for the floating lyrics view, turning a SongLine into a
 * SpannableStringBuilder for the next line, other lines or the current line. Each builder gets
 * word character ranges from calculateWordTextRanges and skips blank words. On the rest it sets a
 * SeekSpan, a RelativeSizeSpan for background words and a ShiftPxColorSpan carrying colour,
 * vertical shift and progress. The current-line builder also picks a per-word state from currentMs
 * and may append a countdown postfix. The private Y helpers supply the shift values.
 */
package com.fenlator.flyrics.ui.lyrics

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.span.SeekSpan
import com.fenlator.flyrics.span.ShiftPxColorSpan
import com.fenlator.flyrics.ui.floating.FloatingWindowUI

import kotlin.math.max

/**
 * Shortest time, in ms, a word's highlight is given when smooth animation stretches its end time.
 */
private const val MIN_ANIMATION_DURATION_MS = 100L

/**
 * Pushes the end to at least start + 100 ms, then caps it at the line end. With start 2000, end
 * 2050 and lineEnd 2080, max(2100, 2050) is 2100, which is capped to 2080. The cap wins, so the
 * result can still be under 100 ms past the start.
 */
private fun getAdjustedEndTime(word: Word, line: SongLine): Long {
    val adjustedEnd = max(word.startTime + MIN_ANIMATION_DURATION_MS, word.endTime)
    return adjustedEnd.coerceAtMost(line.lineEnd)
}

/**
 * The shift moves from the resting offset at progress 0 to zero at progress 1. With
 * baselineShiftPx 10 and a foreground word, baseY is -10. At progress 0.25, (-10 * 0.25).toInt()
 * is -2, so the result is -8. Background words first scale the offset by backgroundTextScale.
 */
private fun getFractionY(
    config: LyricsConfig,
    word: Word,
    progress: Float
): Int {
    val baseY = if (word.isBackground) {
        (-config.baselineShiftPx * config.backgroundTextScale).toInt()
    } else {
        -config.baselineShiftPx
    }
    return baseY - (baseY * progress).toInt()
}

/**
 * Shift for a fully sung word: zero whatever the arguments, matching getFractionY at progress 1.
 */
private fun getTopY(
    config: LyricsConfig,
    word: Word,
): Int {
    return 0
}

/**
 * Resting shift for an unsung word, equal to getFractionY at progress 0. The textSize argument is
 * not read.
 */
private fun getBottomY(
    config: LyricsConfig,
    word: Word,
    textSize: Float
): Int {
    return if (word.isBackground) {
        (-config.baselineShiftPx * config.backgroundTextScale).toInt()
    } else {
        -config.baselineShiftPx
    }
}

/**
 * Styles the upcoming line with every non-blank word at progress 0, the resting shift and
 * nextLineColor, or backgroundColor for background words.
 */
fun buildNextLineSpannable(
    line: SongLine,
    agentColors: AgentColorSet,
    floatingWindowUI: FloatingWindowUI,
    config: LyricsConfig
): SpannableStringBuilder {
    val lineString = line.lineString
    val spannable = SpannableStringBuilder(lineString)

    calculateWordTextRanges(line.words, lineString.length).forEach { range ->
        val word = range.word
        val start = range.start
        val end = range.endExclusive

        // Blank words get no spans at all, not even a SeekSpan.
        if (word.text.isBlank()) return@forEach

        val seekSpan = SeekSpan(
            floatingWindowUI.lastPrioritizedController,
            word
        )
        spannable.setSpan(seekSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Background words are drawn at backgroundTextScale relative to the surrounding text.
        if (word.isBackground) {
            spannable.setSpan(
                RelativeSizeSpan(config.backgroundTextScale),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val style = ShiftPxColorSpan(
            word = word,
            progress = 0f,
            shiftPx = getBottomY(
                config,
                word,
                config.textSizeNextLine
            ),
            color = if (word.isBackground) agentColors.backgroundColor else agentColors.nextLineColor,
            backgroundTextScale = config.backgroundTextScale,
            horizontalWipeHighlight = config.horizontalWipeHighlight
        )
        spannable.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/**
 * Same as buildNextLineSpannable, except that foreground words use normalColor and textSizeDefault
 * is passed to getBottomY.
 */
fun buildOtherLineSpannable(
    line: SongLine,
    agentColors: AgentColorSet,
    floatingWindowUI: FloatingWindowUI,
    config: LyricsConfig
): SpannableStringBuilder {
    val lineString = line.lineString
    val spannable = SpannableStringBuilder(lineString)

    calculateWordTextRanges(line.words, lineString.length).forEach { range ->
        val word = range.word
        val start = range.start
        val end = range.endExclusive

        if (word.text.isBlank()) return@forEach

        val seekSpan = SeekSpan(
            floatingWindowUI.lastPrioritizedController,
            word
        )
        spannable.setSpan(seekSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (word.isBackground) {
            spannable.setSpan(
                RelativeSizeSpan(config.backgroundTextScale),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val style = ShiftPxColorSpan(
            word = word,
            progress = 0f,
            shiftPx = getBottomY(
                config,
                word,
                config.textSizeDefault
            ),
            color = if (word.isBackground) agentColors.backgroundColor else agentColors.normalColor,
            backgroundTextScale = config.backgroundTextScale,
            horizontalWipeHighlight = config.horizontalWipeHighlight
        )
        spannable.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/**
 * Styles the playing line, picking each word's state from currentMs in a fixed order. Simple
 * highlight applies when the lyrics lack syllable timing and the line has begun. Full highlight
 * applies once currentMs passes the possibly stretched end, and partial while inside [startTime,
 * end]. Otherwise the word is not started.
 */
fun buildCurrentLineSpannable(
    line: SongLine,
    currentMs: Long,
    agentColors: AgentColorSet,
    lyricsHasSyllable: Boolean,
    config: LyricsConfig,
    floatingWindowUI: FloatingWindowUI
): SpannableStringBuilder {
    val postfix = createPostfixIfNeeded(line, currentMs)
    // The postfix goes after the lyric text, and word ranges below are measured against
    // lineString.length, so they never reach into it.
    val spannable = SpannableStringBuilder(line.lineString + postfix)

    // 附加后缀样式
    if (postfix.isNotEmpty()) {
        val postfixStart = spannable.length - postfix.length
        spannable.setSpan(
            ForegroundColorSpan(agentColors.highlightColor),
            postfixStart,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The countdown is drawn in highlightColor at backgroundTextScale size.
        spannable.setSpan(
            RelativeSizeSpan(config.backgroundTextScale),
            postfixStart,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // An empty word list falls back to 0, which any non-negative currentMs reaches.
    val lineStartTime = line.words.firstOrNull()?.startTime ?: 0L

    calculateWordTextRanges(line.words, line.lineString.length).forEach { range ->
        val word = range.word
        val start = range.start
        val end = range.endExclusive

        if (word.text.isBlank()) return@forEach

        val seekSpan = SeekSpan(floatingWindowUI.lastPrioritizedController, word)
        spannable.setSpan(seekSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without syllable timing, the whole line lights up at once when its first word starts.
        // Before that, words fall through to the timed checks.
        if (!lyricsHasSyllable && currentMs >= lineStartTime) {
            applySimpleHighlight(spannable, word, start, end, agentColors, config)
            return@forEach
        }

        // Smooth animation stretches very short words so their partial highlight stays visible.
        val adjustedEnd = if (config.smoothlyAnimation) getAdjustedEndTime(word, line) else word.endTime

        if (currentMs > adjustedEnd) {
            applyFullHighlight(spannable, word, start, end, agentColors, config)
            return@forEach
        }

        if (word.startTime <= currentMs && currentMs <= adjustedEnd) {
            // The fraction runs from 0 to 1 across [startTime, adjustedEnd]. With start 2000, end
            // 2400 and currentMs 2100 it is 0.25. A zero-length word is at its end, so 1.
            val duration = adjustedEnd - word.startTime
            val fraction = if (duration > 0) (currentMs - word.startTime).toFloat() / duration else 1f
            applyPartialHighlight(spannable, word, start, end, fraction, agentColors, config)
            return@forEach
        }

        // Reached only when currentMs is before the word's start.
        applyNotStarted(spannable, word, start, end, agentColors, config)
    }

    return spannable
}

/**
 * Returns a countdown such as "\n3.25s" for a timeDiff of 3250 while the line has not started, and
 * an empty string at or past lineStart. A gap over 5000 ms sets hasLargeSpace on the line, and
 * nothing here clears it, so the countdown keeps showing as the gap shrinks below 5 s.
 */
private fun createPostfixIfNeeded(line: SongLine, currentMs: Long): String {
    val timeDiff = line.lineStart - currentMs
    if (!line.hasLargeSpace && timeDiff > 5000) line.hasLargeSpace = true
    return if (line.hasLargeSpace && timeDiff > 0) "\n%.2fs".format(timeDiff / 1000.0) else ""
}

/**
 * Whole-line state for lyrics without syllable timing: progress 1 but the resting shift from
 * getBottomY, unlike applyFullHighlight.
 */
private fun applySimpleHighlight(
    spannable: SpannableStringBuilder,
    word: Word,
    start: Int,
    end: Int,
    agentColors: AgentColorSet,
    config: LyricsConfig
) {
    if (word.isBackground) {
        spannable.setSpan(
            RelativeSizeSpan(config.backgroundTextScale),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val colorSpan = ShiftPxColorSpan(
        word = word,
        progress = 1f,
        shiftPx = getBottomY(config, word, config.textSizeHighlight),
        color = if (word.isBackground) agentColors.backgroundHighlightColor else agentColors.highlightColor,
        backgroundTextScale = config.backgroundTextScale,
        horizontalWipeHighlight = config.horizontalWipeHighlight
    )
    spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * State for a word already sung: progress 1, highlight colour and zero shift.
 */
private fun applyFullHighlight(
    spannable: SpannableStringBuilder,
    word: Word,
    start: Int,
    end: Int,
    agentColors: AgentColorSet,
    config: LyricsConfig
) {
    if (word.isBackground) {
        spannable.setSpan(
            RelativeSizeSpan(config.backgroundTextScale),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val colorSpan = ShiftPxColorSpan(
        word = word,
        progress = 1f,
        shiftPx = getTopY(config, word),
        color = if (word.isBackground) agentColors.backgroundHighlightColor else agentColors.highlightColor,
        backgroundTextScale = config.backgroundTextScale,
        horizontalWipeHighlight = config.horizontalWipeHighlight
    )
    spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * In-progress state. With horizontal wipe on, the span gets the base colour plus highlightColor
 * and the progress. Otherwise the colour is blendColors of base and highlight by the fraction, and
 * highlightColor is null.
 */
private fun applyPartialHighlight(
    spannable: SpannableStringBuilder,
    word: Word,
    start: Int,
    end: Int,
    fraction: Float,
    agentColors: AgentColorSet,
    config: LyricsConfig
) {
    if (word.isBackground) {
        spannable.setSpan(
            RelativeSizeSpan(config.backgroundTextScale),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val baseColor = if (word.isBackground) agentColors.backgroundColor else agentColors.currentLineColor
    val highlightColor = if (word.isBackground) agentColors.backgroundHighlightColor else agentColors.highlightColor
    // Progress is clamped to 0..1, while the shift is computed from the unclamped fraction.
    val clampedFraction = fraction.coerceIn(0f, 1f)

    val colorSpan = ShiftPxColorSpan(
        word = word,
        progress = clampedFraction,
        shiftPx = getFractionY(config, word, fraction),
        color = if (!config.horizontalWipeHighlight) blendColors(baseColor, highlightColor, clampedFraction) else baseColor,
        backgroundTextScale = config.backgroundTextScale,
        highlightColor = if (config.horizontalWipeHighlight) highlightColor else null,
        horizontalWipeHighlight = config.horizontalWipeHighlight
    )
    spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * State before a word starts: progress 0, the resting shift and currentLineColor, or
 * backgroundColor for background words.
 */
private fun applyNotStarted(
    spannable: SpannableStringBuilder,
    word: Word,
    start: Int,
    end: Int,
    agentColors: AgentColorSet,
    config: LyricsConfig
) {
    if (word.isBackground) {
        spannable.setSpan(
            RelativeSizeSpan(config.backgroundTextScale),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val colorSpan = ShiftPxColorSpan(
        word = word,
        progress = 0f,
        shiftPx = getBottomY(config, word, config.textSizeHighlight),
        color = if (word.isBackground) agentColors.backgroundColor else agentColors.currentLineColor,
        backgroundTextScale = config.backgroundTextScale,
        horizontalWipeHighlight = config.horizontalWipeHighlight
    )
    spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
