/*
 * Turns two lyrics payloads into numbered SongLine lists inside a LyricsManager.ParsingResult: a
 * TTML XML subtitle and a JSON richsync array. parseSubtitle builds a namespace-aware DOM, reads
 * each TTML p element and spreads that line's begin-to-end span evenly over its characters, one
 * Word per character. parseRichsync decodes the JSON with Gson into RichSyncWord records, merges
 * each chunk with a following blank chunk into a CombinedChunk, then emits one Word per code
 * point. Both results carry no agents and an empty timing string, and no state is kept between
 * calls.
 */
package com.fenlator.flyrics.lyrics.provider.musixmatch

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

object MusixmatchSongLineConverter {

    private const val TAG = "MusixmatchSongLineConverter"
    /**
     * Only p elements in exactly this namespace are found by extractSongLines, so p tags with no
     * namespace or another namespace yield no lines.
     */
    private const val TTML_NAMESPACE = "http://www.w3.org/ns/ttml"

    /**
     * @param xmlContent  The raw TTML XML string
     */
    fun parseSubtitle(xmlContent: String): LyricsManager.ParsingResult {
        // Malformed XML makes buildDocument throw; unlike parseRichsync, nothing here catches it,
        // so the exception reaches the caller.
        val document = buildDocument(xmlContent)
        val lines = extractSongLines(document)
        return LyricsManager.ParsingResult(
            songLines = lines,
            agents = emptyList(),
            timing = ""
        )
    }

    private fun buildDocument(xmlContent: String): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // Without namespace awareness, getElementsByTagNameNS in extractSongLines would not match
        // the TTML p elements.
        factory.isNamespaceAware = true
        // Refuse external entities and DTDs where the parser supports these features
        listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        ).forEach { feature -> runCatching { factory.setFeature(feature, false) } }
        val builder = factory.newDocumentBuilder()

        val inputStream: InputStream = ByteArrayInputStream(xmlContent.toByteArray(Charsets.UTF_8))
        return builder.parse(inputStream)
    }

    private fun extractSongLines(document: Document): List<SongLine> {
        val lines = mutableListOf<SongLine>()
        // The counter starts at 1 and advances only when a line is added, so skipped empty p
        // elements leave no gap in numbering.
        var lineIndex = 1

        val pElements = document.getElementsByTagNameNS(TTML_NAMESPACE, "p")

        for (i in 0 until pElements.length) {
            val element = pElements.item(i) as? Element ?: continue

            val beginStr = element.getAttribute("begin")
            // A missing begin or end attribute reads as an empty string, which parseTimeToMillis
            // turns into 0.
            val startTimeMs = parseTimeToMillis(beginStr)

            val endStr = element.getAttribute("end")
            val endTimeMs = parseTimeToMillis(endStr)

            // textContent joins the text of any nested elements, so timing on inner spans is not
            // used; only the p element's own begin and end count.
            val lineText = element.textContent.trim()

            if (lineText.isEmpty()) continue

            val characters = lineText.toCharArray()
                .map { it.toString() }
                .filter { it.isNotEmpty() }

            if (characters.isEmpty()) continue

            // Integer division: begin 1000, end 2000 and 3 characters give 333 ms per character,
            // with the remainder handled below.
            val durationPerChar = (endTimeMs - startTimeMs) / characters.size

            val words = characters.mapIndexed { index, char ->
                val charStart = startTimeMs + (index * durationPerChar)
                // The last character ends exactly at endTimeMs and absorbs the rounding remainder,
                // so the example above yields 1000-1333, 1333-1666 and 1666-2000.
                val charEnd = if (index == characters.size - 1) {
                    endTimeMs
                } else {
                    startTimeMs + ((index + 1) * durationPerChar)
                }

                Word(
                    startTime = charStart,
                    endTime = charEnd,
                    text = char,
                    isBackground = false
                )
            }

            val reconstructedText = words.joinToString("") { it.text }

            lines.add(
                SongLine(
                    lineNum = lineIndex++,
                    lineString = reconstructedText.trim(),
                    words = words,
                    alignment = Alignment.LEFT,
                    agent = Agent("", "")
                )
            )
        }

        return lines
    }

    /**
     * Parses TTML timestamp strings into milliseconds.
     * Handles formats:
     * - 00:00.000 (MM:SS.mmm)
     * - 00:00.10 (MM:SS.hh)
     */
    private fun parseTimeToMillis(timeStr: String): Long {
        // find, not a full match, takes the first timestamp-like part of the string; a value
        // without a dot and fraction, such as 12s, matches nothing and returns 0.
        val pattern = Regex("""(?:(\d+):)?(\d+)\.(\d+)""")
        val matchResult = pattern.find(timeStr.trim()) ?: return 0L

        val (min, sec, msStr) = matchResult.destructured

        val minutes = min.toLongOrNull() ?: 0L
        val seconds = sec.toLongOrNull() ?: 0L

        // The fraction is padded or cut to three digits: 5 becomes 500, 45 becomes 450 and 1234
        // becomes 123. An absent minutes group is an empty string and falls back to 0; for example
        // 01:23.45 gives 60000 + 23000 + 450 = 83450.
        var fractionMs = when {
            msStr.length >= 3 -> msStr.substring(0, 3).toLongOrNull() ?: 0L
            msStr.length == 2 -> (msStr + "0").toLongOrNull() ?: 0L
            msStr.length == 1 -> (msStr + "00").toLongOrNull() ?: 0L
            else -> 0L
        }

        return (minutes * 60_000) + (seconds * 1000) + fractionMs
    }

    /**
     * Gson fills these by field name; c is the chunk text and o its offset in seconds from the
     * line's ts, as used when computing chunk start times.
     */
    data class RichSyncText(
        val c: String,
        val o: Double
    )

    /**
     * ts and te are the line's start and end in seconds and l its chunks in order; x is not read
     * by this converter.
     */
    data class RichSyncWord(
        val ts: Double,
        val te: Double,
        val l: List<RichSyncText>,
        val x: String
    )

    /**
     * Times here are absolute milliseconds, already offset by the line start.
     */
    private data class CombinedChunk(
        val text: String,
        val startTime: Long,
        val endTime: Long
    )

    fun parseRichsync(richsyncBody: String): LyricsManager.ParsingResult {
        val synced = mutableListOf<SongLine>()

        try {
            val gson = Gson()
            val lines = gson.fromJson<Array<RichSyncWord>>(
                richsyncBody,
                Array<RichSyncWord>::class.java
            ).toList()

            // An exception partway through ends the loop, but lines added before it stay in synced
            // and are returned.
            for (line in lines) {
                val combinedChunks = mutableListOf<CombinedChunk>()

                var i = 0
                while (i < line.l.size) {
                    val currentChunk = line.l[i]

                    // With ts 10.0 and o 0.5 the chunk starts at 10500 ms.
                    val currentStart = ((line.ts + currentChunk.o) * 1000).toLong()
                    // The line's end is the default, kept only when no later chunk supplies an
                    // earlier end.
                    var currentEnd = ((line.te) * 1000).toLong()
                    var combinedText = currentChunk.c

                    if (i < line.l.size - 1) {
                        val nextChunk = line.l[i + 1]
                        // Chunks Hi at 0, a space at 0.4 and you at 0.5 with ts 10 become Hi plus
                        // the space from 10000 to 10500, then you from 10500 to te; a trailing
                        // blank chunk keeps the line end.
                        if (nextChunk.c.isBlank()) {
                            // Merge the blank chunk and end at the chunk after it
                            combinedText += nextChunk.c
                            // Together with the increment at the loop's end, this skips the blank
                            // chunk that was just merged.
                            i++
                            if (i + 1 < line.l.size) {
                                currentEnd = ((line.ts + line.l[i + 1].o) * 1000).toLong()
                            }
                        } else {
                            currentEnd = ((line.ts + nextChunk.o) * 1000).toLong()
                        }
                    }

                    combinedChunks.add(
                        CombinedChunk(
                            text = combinedText,
                            startTime = currentStart,
                            endTime = currentEnd
                        )
                    )
                    i++
                }

                val words = mutableListOf<Word>()

                combinedChunks.forEach { chunk ->
                    val duration = chunk.endTime - chunk.startTime
                    val text = chunk.text

                    // A blank chunk not merged into its predecessor, such as a leading one,
                    // becomes a zero-length Word at its start time.
                    if (text.isBlank()) {
                        words.add(
                            Word(
                                startTime = chunk.startTime,
                                endTime = chunk.startTime,
                                text = text,
                                isBackground = false
                            )
                        )
                        return@forEach
                    }

                    // Split by code point, so a character outside the basic plane stays whole.
                    val graphemes = text.codePoints().toArray().map { String(Character.toChars(it)) }

                    // Every code point shares the chunk's whole span rather than a slice of it;
                    // zero or negative duration collapses them to zero-length Words.
                    if (duration > 0 && graphemes.isNotEmpty()) {
                        graphemes.forEach { grapheme ->
                            words.add(
                                Word(
                                    startTime = chunk.startTime,
                                    endTime = chunk.endTime,
                                    text = grapheme,
                                    isBackground = false
                                )
                            )
                        }
                    } else {
                        graphemes.forEach { grapheme ->
                            words.add(
                                Word(
                                    startTime = chunk.startTime,
                                    endTime = chunk.startTime,
                                    text = grapheme,
                                    isBackground = false
                                )
                            )
                        }
                    }
                }

                // Lines without chunks are dropped, and numbering from synced.size keeps the
                // remaining lines contiguous.
                if (words.isNotEmpty()) {
                    // Trimming affects only lineString; the Word list keeps its leading and
                    // trailing blanks.
                    val composedLine = words.joinToString("") { it.text }.trim()

                    synced.add(
                        SongLine(
                            lineNum = synced.size + 1,
                            lineString = composedLine,
                            words = words,
                            alignment = Alignment.LEFT,
                            agent = Agent("", "")
                        )
                    )
                }
            }
        } catch (e: JsonSyntaxException) {
            Logger.error(TAG, "JSON parsing error: ${e.message}")
        } catch (e: Exception) {
            Logger.error(TAG, "Unexpected error: ${e.message}")
        }

        /**
         * Parse or runtime errors are only logged, so a bad body yields an empty or partial list
         * instead of an exception.
         */
        return LyricsManager.ParsingResult(
            songLines = synced,
            agents = emptyList(),
            timing = ""
        )
    }
}
