/*
 * Checks the SongLine converters jsonToSongLines and songLinesToJson. Decoding must skip unknown
 * keys such as extra, fill the fields the JSON leaves out with the constructor defaults, and
 * derive lineStart and lineEnd from the words. Encoding must leave those derived bounds out, so
 * that encoding then decoding gives equal lines.
 */
package com.fenlator.flyrics.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** SongLine JSON, as the Flyrics API sends it (stubs/StubServer.kt "mergedLyrics"). */
class SongLineJsonTest {
    @Test
    fun flyricsLinesDecodeWithDefaultsAndComputedBounds() {
        val json = """[{"lineNum":1,"lineString":"ab","agent":{"id":"v1","type":"person"},"extra":0,"words":[
            {"startTime":100,"endTime":200,"text":"a","isBackground":false},
            {"startTime":200,"endTime":350,"text":"b","isBackground":true}]}]"""
        val line = jsonToSongLines(json).single()
        // Alignment.LEFT and SongPart.Undefined are not in the JSON, so they are what decoding
        // fills in.
        assertEquals(SongLine(1, "ab", listOf(Word(100, 200, "a"), Word(200, 350, "b", true)), Alignment.LEFT,
            Agent("v1", "person"), SongPart.Undefined), line)
        // 100 and 350 come from the start of word a and the end of word b, since the JSON holds no
        // bounds.
        assertEquals(100L, line.lineStart)
        assertEquals(350L, line.lineEnd)
    }

    @Test
    fun roundTripKeepsEveryFieldAndRecomputesBounds() {
        val lines = listOf(
            SongLine(3, "x", listOf(Word(5, 9, "x")), Alignment.RIGHT, Agent("v2", "person"), SongPart.Chorus,
                listOf(RubyInfo("えっくす", 0, 1)), true),
            SongLine(4, "", emptyList(), agent = Agent("", ""))
        )
        val json = songLinesToJson(lines)
        // The bounds are derived, not stored, so they must not reach the JSON.
        assertFalse(json.contains("lineStart"))
        val decoded = jsonToSongLines(json)
        assertEquals(lines, decoded)
        // A line with no words gets 0 for both bounds.
        assertEquals(listOf(5L, 0L), decoded.map { it.lineStart })
        assertEquals(listOf(9L, 0L), decoded.map { it.lineEnd })
    }
}
