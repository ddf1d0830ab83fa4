/*
 * Checks LyricsManager.continuousLyrics, which folds a list of lines into a single line. Empty
 * input comes back empty, and a single line comes back as the very same list. With three lines,
 * the test pins how the gaps between lines become space words and which number, text and agent the
 * joined line carries.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Continuous-line mode: LyricsViewHelper shows LyricsManager.continuousLyrics(lines) instead of the lines. */
class ContinuousLyricsTest {
    private fun line(n: Int, vararg words: Word) =
        SongLine(n, words.joinToString("") { it.text }, words.toList(), agent = Agent("v1", "person"))

    @Test
    fun fewerThanTwoLinesPassThrough() {
        assertTrue(LyricsManager.continuousLyrics(emptyList()).isEmpty())
        // With nothing to join, the trailing empty word is left in place.
        val single = listOf(line(1, Word(0, 100, "a"), Word(100, 200, "")))
        assertSame(single, LyricsManager.continuousLyrics(single))
    }

    @Test
    fun linesJoinIntoOneLineWithSpacesReachingTheNextLine() {
        val joined = LyricsManager.continuousLyrics(listOf(
            line(1, Word(0, 100, "a"), Word(100, 150, "")),
            line(2, Word(300, 400, "b")),
            line(3, Word(900, 1000, "c"))
        )).single()
        // A trailing delimiter becomes a space stretched to the next line; otherwise a space is added.
        assertEquals(listOf(Word(0, 100, "a"), Word(100, 300, " "), Word(300, 400, "b"), Word(400, 900, " "),
            Word(900, 1000, "c")), joined.words)
        // The joined line takes the first line's number and the word texts as its text, with an
        // empty agent in place of the lines' "v1".
        assertEquals(SongLine(1, "a b c", joined.words, agent = Agent("", "")), joined)
    }
}
