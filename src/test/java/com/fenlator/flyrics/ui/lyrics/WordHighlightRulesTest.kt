package com.fenlator.flyrics.ui.lyrics

import com.fenlator.flyrics.model.Word
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules the floating window's word highlight and tap-to-seek spans rest on (SpannableBuilders). */
class WordHighlightRulesTest {
    @Test
    fun wordRangesRunEndToEndSkipEmptyWordsAndClipToText() {
        val ab = Word(0, 1, "ab")
        val cd = Word(2, 3, "cd")
        val ef = Word(4, 5, "ef")
        assertEquals(listOf(WordTextRange(ab, 0, 2), WordTextRange(cd, 2, 3)),
            calculateWordTextRanges(listOf(ab, Word(1, 2, ""), cd, ef), 3))
    }

    @Test
    fun blendMixesEachChannelIncludingAlpha() {
        assertEquals(0x50607080, blendColors(0x10203040, 0x90A0B0C0.toInt(), 0.5f))
        assertEquals(0x10203040, blendColors(0x10203040, 0x90A0B0C0.toInt(), 0f))
        assertEquals(0x90A0B0C0.toInt(), blendColors(0x10203040, 0x90A0B0C0.toInt(), 1f))
    }
}
