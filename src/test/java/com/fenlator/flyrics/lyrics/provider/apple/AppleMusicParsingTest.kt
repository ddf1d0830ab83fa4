/*
 * Tests AppleMusicLyricsExtractor, which pulls the TTML string out of catalogue JSON, and
 * AppleMusicSongLineConverter, which turns TTML into lines of per-character words. tt() builds
 * documents with a fixed set of declared agents around the given divs. fmt prints words compactly
 * so whole lines compare as one string. The cases cover line-timed text spread over characters,
 * delimiter words between lines, line numbering, alignment by agent, song parts, and syllable
 * spans with gaps, inner blanks and background vocals.
 */
package com.fenlator.flyrics.lyrics.provider.apple

import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongPart
import com.fenlator.flyrics.model.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TTML as the catalogue serves it (stubs/StubServer.kt), parsed by the extractor and converter. */
@RunWith(RobolectricTestRunner::class)
class AppleMusicParsingTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Four agents are declared and the fourth has no type, which lets the agent test see untyped
     * agents dropped.
     */
    private fun tt(timing: String, divs: String) =
        "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:itunes=\"http://music.apple.com/lyric-ttml-internal\" " +
            "xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\" itunes:timing=\"$timing\"><head><metadata>" +
            "<ttm:agent type=\"person\" xml:id=\"v1\"/><ttm:agent type=\"person\" xml:id=\"v2\"/>" +
            "<ttm:agent type=\"group\" xml:id=\"v3\"/><ttm:agent xml:id=\"v4\"/></metadata></head><body>$divs</body></tt>"

    /**
     * Prints each word as text@start-end, with bg appended for background vocals.
     */
    private fun fmt(words: List<Word>) =
        words.joinToString(" | ") { "${it.text}@${it.startTime}-${it.endTime}${if (it.isBackground) "bg" else ""}" }

    @Test
    fun extractorsFindTtmlInEachResponseShapeAndNullOtherwise() {
        // The normal shape nests the TTML under relationships.lyrics, while the syllable shape
        // keeps it in the data item's attributes.
        val normal = """{"data":[{"id":"1","relationships":{"lyrics":{"data":[{"attributes":{"ttml":"<tt/>"}}]}}}]}"""
        val syllable = """{"data":[{"id":"1","type":"syllable-lyrics","attributes":{"ttml":"<tt/>"}}]}"""
        assertEquals("<tt/>", AppleMusicLyricsExtractor.normalApiResponseBodyToTtml(context, normal))
        assertEquals("<tt/>", AppleMusicLyricsExtractor.syllableApiResponseBodyToTtml(context, syllable))
        // Each reads only its own shape.
        assertNull(AppleMusicLyricsExtractor.normalApiResponseBodyToTtml(context, syllable))
        assertNull(AppleMusicLyricsExtractor.syllableApiResponseBodyToTtml(context, normal))
        // Empty text, broken JSON, no data and an empty ttml each give null from both extractors.
        for (bad in listOf("", "{", """{"data":[]}""", """{"data":[{"attributes":{"ttml":""}}]}""")) {
            assertNull(bad, AppleMusicLyricsExtractor.normalApiResponseBodyToTtml(context, bad))
            assertNull(bad, AppleMusicLyricsExtractor.syllableApiResponseBodyToTtml(context, bad))
        }
    }

    @Test
    fun lineTimedTextIsSpreadOverCharactersWithDelimiterToNextLine() {
        // Times appear as m:ss.mmm, m:ss.ss and m:ss.s, and the second div has no songPart.
        val r = AppleMusicSongLineConverter.parse(tt("Line",
            "<div itunes:songPart=\"Verse\"><p begin=\"0:02.000\" end=\"0:03.000\"> abc </p>" +
                "<p begin=\"0:03.600\" end=\"0:04.5\">de</p></div>" +
                "<div><p begin=\"0:05.000\" end=\"0:06.000\"> </p><p begin=\"1:10.25\" end=\"1:11.000\">f</p></div>"))
        assertEquals("Line", r.timing)
        // The blank p is dropped, yet the numbering stays 1, 2, 3.
        assertEquals(listOf(1, 2, 3), r.songLines.map { it.lineNum })
        // Text is trimmed. In the word checks below, 1000 ms over "abc" gives 333 ms steps, so c
        // takes 2666–3000; the 3000–3600 gap halves to 3300; "0:04.5" reads as 4500, which gives
        // "de" 450 ms a letter.
        assertEquals(listOf("abc", "de", "f"), r.songLines.map { it.lineString })
        // 1000 ms over 3 characters, the last takes the remainder; the delimiter ends halfway to the next line.
        assertEquals("a@2000-2333 | b@2333-2666 | c@2666-3000 | @3000-3300", fmt(r.songLines[0].words))
        // A div's last line gets no delimiter; the empty line is dropped; "1:10.25" is 70250 ms.
        assertEquals("d@3600-4050 | e@4050-4500", fmt(r.songLines[1].words))
        // "f" closes the last div, so it has no delimiter either.
        assertEquals("f@70250-71000", fmt(r.songLines[2].words))
    }

    @Test
    fun agentsAlignmentAndSongPartsComeFromMetadataDivAndP() {
        // Times are given in seconds only; the p's agent, not the div's, is the one a line
        // carries, as v9 shows.
        val r = AppleMusicSongLineConverter.parse(tt("Line",
            "<div itunes:songPart=\"Chorus\" ttm:agent=\"v2\"><p begin=\"1.000\" end=\"2.000\" ttm:agent=\"v2\">a</p></div>" +
                "<div itunes:songPart=\"Hook\" ttm:agent=\"v3\"><p begin=\"2.000\" end=\"3.000\" ttm:agent=\"v9\">b</p></div>" +
                "<div><p begin=\"3.000\" end=\"4.000\">c</p></div>"))
        // An agent without a type is dropped.
        assertEquals(listOf(Agent("v1", "person"), Agent("v2", "person"), Agent("v3", "group")), r.agents)
        // The v2 line is right-aligned, while the v9 line and the line without an agent are
        // left-aligned.
        assertEquals(listOf(Alignment.RIGHT, Alignment.LEFT, Alignment.LEFT), r.songLines.map { it.alignment })
        // An unknown part such as "Hook" gives Other, and a div without a part gives Undefined.
        assertEquals(listOf(SongPart.Chorus, SongPart.Other, SongPart.Undefined), r.songLines.map { it.songPart })
        // The undeclared v9 keeps its id with an empty type, and a line with no agent gets an
        // empty Agent.
        assertEquals(listOf(Agent("v2", "person"), Agent("v9", ""), Agent("", "")), r.songLines.map { it.agent })
    }

    @Test
    fun syllableParserOnlyReadsWordTiming() {
        // Line-timed markup given to the syllable parser yields no lines but still reports its
        // timing.
        val r = AppleMusicSongLineConverter.parseSyllable(tt("Line", "<div><p begin=\"1.000\" end=\"2.000\">a</p></div>"))
        assertEquals("Line", r.timing)
        assertTrue(r.songLines.isEmpty())
    }

    @Test
    fun syllableSpansBecomeCharactersWithSpacesForWhitespaceGapsAndInnerBlanks() {
        val r = AppleMusicSongLineConverter.parseSyllable(tt("Word",
            "<div><p begin=\"0:01.000\" end=\"0:02.500\" ttm:agent=\"v1\"><span begin=\"0:01.000\" end=\"0:01.200\">ab</span> " +
                "<span begin=\"0:01.200\" end=\"0:01.400\">c</span><span begin=\"0:02.000\" end=\"0:02.100\">d</span>" +
                "<span begin=\"0:02.100\" end=\"0:02.500\">e f</span></p>" +
                "<p begin=\"0:03.100\" end=\"0:04.000\"><span begin=\"0:03.100\" end=\"0:04.000\">g</span></p></div>"))
        assertEquals("Word", r.timing)
        assertEquals(listOf(1, 2), r.songLines.map { it.lineNum })
        // In the words below, "ab" spans 200 ms, so each letter gets 100. The source space after
        // it becomes a zero-length space at 1200. The gap from 1400 to 2000 is 600 ms, over 500,
        // so a space fills it. "e f" splits its 400 ms at 2300 with a zero-length space. The
        // delimiter runs from 2500 to halfway to 3100, which is 2800.
        assertEquals("ab c de f", r.songLines[0].lineString)
        // Whitespace in the source and a gap over 500 ms each give a space; "e f" is split in two halves;
        // the delimiter runs from the p's end halfway to the next p.
        assertEquals("a@1000-1100 | b@1100-1200 |  @1200-1200 | c@1200-1400 |  @1400-2000 | d@2000-2100 | " +
            "e@2100-2300 |  @2300-2300 | f@2300-2500 | @2500-2800", fmt(r.songLines[0].words))
        assertEquals(Agent("v1", "person"), r.songLines[0].agent)
        // The second p closes the div, so it gets no delimiter.
        assertEquals("g@3100-4000", fmt(r.songLines[1].words))
    }

    @Test
    fun backgroundVocalSpansAreMarkedAndKeepTheirParentheses() {
        // The x-bg span wraps two inner spans, whose words are marked as background.
        val r = AppleMusicSongLineConverter.parseSyllable(tt("Word",
            "<div><p begin=\"0:01.000\" end=\"0:02.400\"><span begin=\"0:01.000\" end=\"0:01.500\">hi</span>" +
                "<span ttm:role=\"x-bg\"><span begin=\"0:01.600\" end=\"0:02.000\">(oh</span> " +
                "<span begin=\"0:02.000\" end=\"0:02.400\">yeah)</span></span></p></div>"))
        val line = r.songLines.single()
        // "hi" gets 250 ms a letter, and the background part opens with a zero-length space at
        // 1600. Each parenthesis is a zero-length word at its span's edge, while "(oh" spreads 400
        // ms over o and h, and "yeah)" spreads 400 ms over four letters.
        assertEquals("hi (oh yeah)", line.lineString)
        assertEquals("h@1000-1250 | i@1250-1500 |  @1600-1600bg | (@1600-1600bg | o@1600-1800bg | h@1800-2000bg | " +
            " @2000-2000bg | y@2000-2100bg | e@2100-2200bg | a@2200-2300bg | h@2300-2400bg | )@2400-2400bg", fmt(line.words))
    }
}
