/*
 * Checks LyricsMerger.mergeLyrics, which combines a line-timed parse with a syllable-timed one.
 * The first test parses two TTML forms of the same lines with AppleMusicSongLineConverter and
 * expects the line text, part and agent together with the syllable words. The second pins how
 * words pair on a hand-made line, and the third covers lists of unequal length.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicSongLineConverter
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.SongPart
import com.fenlator.flyrics.model.Word
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricsMergerTest {
    /**
     * A ParsingResult with no agents and an empty timing string.
     */
    private fun result(vararg lines: SongLine) = LyricsManager.ParsingResult(lines.toList(), emptyList(), "")
    private fun line(n: Int, vararg words: Word) =
        SongLine(n, words.joinToString("") { it.text }, words.toList(), agent = Agent("", ""))

    @Test
    fun appleLineAndSyllableTtmlMergeIntoLineTextWithSyllableTiming() {
        // Wraps the p elements in a document that declares one person agent, v1, inside a Verse
        // div, with the itunes:timing given.
        fun tt(timing: String, ps: String) = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:itunes=\"http://music.apple.com/lyric-ttml-internal\" " +
            "xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\" itunes:timing=\"$timing\"><head><metadata><ttm:agent type=\"person\" xml:id=\"v1\"/>" +
            "</metadata></head><body><div itunes:songPart=\"Verse\">$ps</div></body></tt>"
        // The two forms StubServer serves for one song: plain text per p, and one span per word.
        val normal = AppleMusicSongLineConverter.parse(tt("Line",
            "<p begin=\"0:01.000\" end=\"0:03.150\" ttm:agent=\"v1\">Paper lanterns</p>" +
                "<p begin=\"0:06.000\" end=\"0:07.150\" ttm:agent=\"v1\">Glowing</p>"))
        val syllable = AppleMusicSongLineConverter.parseSyllable(tt("Word",
            "<p begin=\"0:01.000\" end=\"0:03.150\" ttm:agent=\"v1\"><span begin=\"0:01.000\" end=\"0:01.850\">Paper</span> " +
                "<span begin=\"0:01.850\" end=\"0:03.150\">lanterns</span></p>" +
                "<p begin=\"0:06.000\" end=\"0:07.150\" ttm:agent=\"v1\"><span begin=\"0:06.000\" end=\"0:07.150\">Glowing</span></p>"))
        val merged = LyricsMerger.mergeLyrics(normal, syllable)
        assertEquals(listOf("Paper lanterns", "Glowing"), merged.map { it.lineString })
        // All the word timing comes from the syllable parse.
        assertEquals(syllable.songLines.map { it.words }, merged.map { it.words })
        assertEquals(listOf(SongPart.Verse, SongPart.Verse), merged.map { it.songPart })
        assertEquals(Agent("v1", "person"), merged[0].agent)
    }

    @Test
    fun wordsPairInOrderSkippingBlankBaseWords() {
        val base = SongLine(7, "A BZ", listOf(Word(0, 100, "A"), Word(100, 200, " "), Word(200, 300, "B"),
            Word(300, 400, ""), Word(400, 500, "Z")), Alignment.RIGHT, Agent("v2", "person"), SongPart.Chorus)
        val syl = line(1, Word(10, 90, "A"), Word(210, 290, "B", true), Word(290, 800, ""))
        // Traced: A pairs with A (10–90); the blank " " keeps 100–200; B pairs with the background
        // B (210–290); base "" meets syllable "", so 290–800 is taken; with no syllable words
        // left, Z keeps 400–500.
        val merged = LyricsMerger.mergeLyrics(result(base), result(syl)).single()
        // A blank base word keeps its timing without using up a syllable word; when both are blank the
        // syllable timing is taken; past the syllable words the base words stay.
        assertEquals(listOf(Word(10, 90, "A"), Word(100, 200, " "), Word(210, 290, "B", true),
            Word(290, 800, ""), Word(400, 500, "Z")), merged.words)
        // Everything but the words comes from the base line: number 7, RIGHT, v2 and Chorus.
        assertEquals(base.copy(words = merged.words), merged)
    }

    @Test
    fun extraLinesOfTheLongerListAreAppendedUnmerged() {
        val a = line(1, Word(0, 10, "a"))
        val b = line(2, Word(20, 30, "b"))
        val s = line(1, Word(1, 9, "a"))
        // A line that is only in the base list stays as it is after the merged one.
        assertEquals(listOf(s.words, b.words), LyricsMerger.mergeLyrics(result(a, b), result(s)).map { it.words })
        // A line that is only in the syllable list is appended in the same way.
        assertEquals(listOf(s.words, b.words), LyricsMerger.mergeLyrics(result(a), result(s, b)).map { it.words })
    }
}
