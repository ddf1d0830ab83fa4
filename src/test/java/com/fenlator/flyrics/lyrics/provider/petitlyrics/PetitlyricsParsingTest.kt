package com.fenlator.flyrics.lyrics.provider.petitlyrics

import com.fenlator.flyrics.model.Word
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Petitlyrics' response (stubs/StubServer.kt): the lyrics XML travels Base64-encoded in <lyricsData>. */
@RunWith(RobolectricTestRunner::class)
class PetitlyricsParsingTest {
    private fun response(lyricsXml: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><songs><song><lyricsId>1</lyricsId><lyricsType>3</lyricsType>" +
            "<lyricsData>${Base64.getEncoder().encodeToString(lyricsXml.toByteArray())}</lyricsData></song></songs></response>"

    private fun word(text: String, start: Long, end: Long) =
        "<word><wordstring>$text</wordstring><starttime>$start</starttime><endtime>$end</endtime></word>"

    private fun fmt(words: List<Word>) = words.joinToString(" | ") { "${it.text}@${it.startTime}-${it.endTime}" }

    @Test
    fun wordsSplitIntoCharactersAndLinesGetDelimitersToTheNextLine() {
        val lines = PetitlyricsLyricsExtractor.apiResponseBodyToSongLines(response("<wsy>" +
            "<line><linenum>1</linenum><linestring>ab c</linestring>${word("ab ", 1000, 1400)}${word("c", 1400, 1600)}</line>" +
            "<line><linenum>2</linenum><linestring>d</linestring>${word("d", 1900, 2000)}</line>" +
            "<line><linenum>9</linenum></line>" +
            "<line><linenum>3</linenum><linestring>e</linestring>${word("e", 5000, 5100)}</line></wsy>"))
        // The line without words is dropped.
        assertEquals(listOf(1, 2, 3), lines.map { it.lineNum })
        assertEquals(listOf("ab c", "d", "e"), lines.map { it.lineString })
        // A short gap: the delimiter ends halfway; a long one: 1000 ms after the line; the last line has none.
        assertEquals("a@1000-1133 | b@1133-1266 |  @1266-1400 | c@1400-1600 | @1600-1750", fmt(lines[0].words))
        assertEquals("d@1900-2000 | @2000-3000", fmt(lines[1].words))
        assertEquals("e@5000-5100", fmt(lines[2].words))

        // Empty number elements read as 0 instead of ending the parse.
        val empty = PetitlyricsLyricsExtractor.apiResponseBodyToSongLines(response(
            "<wsy><line><linenum></linenum><linestring>f</linestring><word><wordstring>f</wordstring><starttime/><endtime>600</endtime></word></line></wsy>"))
        assertEquals("0: f@0-600", empty.joinToString { "${it.lineNum}: ${fmt(it.words)}" })
    }

    @Test
    fun missingOrUnparsableLyricsGiveNoLines() {
        assertTrue(PetitlyricsLyricsExtractor.apiResponseBodyToSongLines("<response><songs></songs></response>").isEmpty())
        // A parse error drops the lines read before it.
        assertTrue(PetitlyricsLyricsExtractor.apiResponseBodyToSongLines(
            response("<wsy><line>${word("a", 1, 2)}</line><line></wsy>")).isEmpty())
    }
}
