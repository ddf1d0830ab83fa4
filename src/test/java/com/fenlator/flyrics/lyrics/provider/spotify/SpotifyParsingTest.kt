/*
 * Checks how SpotifyLyricsExtractor.apiResponseBodyToSongLines turns a line-synced body into a
 * FetchResult whose lines each hold one word spanning the whole line text, timed from this line's
 * start to the next line's start. A whitespace-only body gives an empty NoSource result. JSON that
 * lacks the lyrics object makes the call throw SerializationException. Robolectric supplies the
 * application context the extractor takes.
 */
package com.fenlator.flyrics.lyrics.provider.spotify

import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.model.Word
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Spotify's color-lyrics JSON (stubs/StubServer.kt): one line-synced word per line. */
@RunWith(RobolectricTestRunner::class)
class SpotifyParsingTest {
    /**
     * A getter, so each read asks Robolectric for the application of the test now running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun eachLineLastsUntilTheNextLineStarts() {
        // endTimeMs is 0 in both lines, so the ends checked below must come from the following
        // line's startTimeMs, not from this field.
        val body = """{"lyrics":{"syncType":"LINE_SYNCED","lines":[
            {"startTimeMs":1000,"words":"Hello there","syllables":[],"endTimeMs":0},
            {"startTimeMs":4000,"words":"Bye","syllables":[],"endTimeMs":0}],"language":"en"}}"""
        val r = SpotifyLyricsExtractor.apiResponseBodyToSongLines(context, body)
        assertEquals(ApiType.Spotify.displayName, r.sourceName)
        assertEquals(false, r.hasSyllable)
        // Lines are numbered by position from 0, since the body carries no line numbers.
        assertEquals(listOf(0, 1), r.songLines.map { it.lineNum })
        assertEquals(listOf("Hello there", "Bye"), r.songLines.map { it.lineString })
        // 1000 to 4000: the first line ends where the second starts.
        assertEquals(listOf(Word(1000, 4000, "Hello there")), r.songLines[0].words)
        // The last line has no successor, so its end is Long.MAX_VALUE rather than the 0 sent.
        assertEquals(listOf(Word(4000, Long.MAX_VALUE, "Bye")), r.songLines[1].words)
    }

    @Test
    fun blankBodyIsNoSourceAndBodyWithoutLyricsThrows() {
        // A blank body is not an error: it gives an empty, unsynced result named after NoSource
        // instead of Spotify.
        assertEquals(LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName),
            SpotifyLyricsExtractor.apiResponseBodyToSongLines(context, " "))
        assertThrows(SerializationException::class.java) {
            // Valid JSON without lyrics fails decoding instead of giving an empty result.
            SpotifyLyricsExtractor.apiResponseBodyToSongLines(context, """{"error":"not found"}""")
        }
    }
}
