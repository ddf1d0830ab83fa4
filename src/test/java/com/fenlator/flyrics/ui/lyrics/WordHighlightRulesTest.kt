/*
 * Pins three helpers the lyric spans rely on. calculateWordTextRanges maps words to character
 * ranges of the line. ShiftPxColorSpan.updateDrawState must paint from the span's mutable fields
 * rather than its constructor values. blendColors interpolates two ARGB ints. Robolectric makes
 * TextPaint and Color usable on the JVM.
 */
package com.fenlator.flyrics.ui.lyrics

import android.graphics.Color
import android.text.TextPaint
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.span.ShiftPxColorSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the floating window's word highlight and tap-to-seek spans rest on (SpannableBuilders, ShiftPxColorSpan). */
@RunWith(RobolectricTestRunner::class)
class WordHighlightRulesTest {
    @Test
    fun wordRangesRunEndToEndSkipEmptyWordsAndClipToText() {
        val ab = Word(0, 1, "ab")
        val cd = Word(2, 3, "cd")
        val ef = Word(4, 5, "ef")
        // Ranges follow word lengths from 0. ab takes 0 to 2, and the empty word gets no range. cd
        // would take 2 to 4 but is clipped to the text length 3. ef would start at 4, past the
        // text, so it gets none.
        assertEquals(listOf(WordTextRange(ab, 0, 2), WordTextRange(cd, 2, 3)),
            calculateWordTextRanges(listOf(ab, Word(1, 2, ""), cd, ef), 3))
    }

    @Test
    fun reusedSpanDrawsItsCurrentShiftAndColour() {
        listOf(true, false).forEach { wipe ->
            val span = ShiftPxColorSpan(Word(0, 100, "a"), 0.5f, 3, Color.RED, 1f, Color.GREEN, wipe)
            // These differ from the constructor's 3, red and green, so the asserts show that
            // drawing uses the current fields, with and without wipe.
            span.currentShiftPx = 7
            span.currentColor = Color.BLUE
            val paint = TextPaint()
            span.updateDrawState(paint)
            assertEquals(7, paint.baselineShift)
            assertEquals(Color.BLUE, paint.color)
        }
    }

    @Test
    fun blendMixesEachChannelIncludingAlpha() {
        // At ratio 0.5 each channel averages, alpha included: 0x10 and 0x90 give 0x50, 0x20 and
        // 0xA0 give 0x60.
        assertEquals(0x50607080, blendColors(0x10203040, 0x90A0B0C0.toInt(), 0.5f))
        // The ends are exact: ratio 0 returns the first colour and 1 the second.
        assertEquals(0x10203040, blendColors(0x10203040, 0x90A0B0C0.toInt(), 0f))
        assertEquals(0x90A0B0C0.toInt(), blendColors(0x10203040, 0x90A0B0C0.toInt(), 1f))
    }
}
