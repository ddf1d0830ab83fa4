package com.fenlator.flyrics.lyrics.provider.apple

import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.SongPart
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.model.generateDelimiterWord

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.text.Charsets

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Object responsible for parsing TTML (Timed Text Markup Language) content.
 *
 * This converter translates Apple Music TTML into structured [SongLine] and [Word] objects,
 * handling word-level timing, agent mapping, and chronological gap detection.
 */
object AppleMusicSongLineConverter {

    private const val TAG = "AppleMusicSongLineConverter"

    // Namespace URIs used for various TTML elements
    private const val APPLE_MUSIC_LYRIC_TTML_INTERNAL_URI = "http://music.apple.com/lyric-ttml-internal"
    /**
     * Agent and role attributes live in the ttm namespace. div, p, span and metadata elements live
     * in the tt namespace.
     */
    private const val TTML_METADATA_NAMESPACE_URI = "http://www.w3.org/ns/ttml#metadata"
    private const val TTML_NAMESPACE_URI = "http://www.w3.org/ns/ttml"

    // Timing type constants defined by Apple Music
    const val SYLLABLE_TIMING = "Word"

    /**
     * Parses TTML content for standard line-level or simple syllable timing.
     *
     * @param xmlContent The raw TTML string to parse.
     * @return A [LyricsManager.ParsingResult] containing the extracted data.
     */
    fun parse(xmlContent: String): LyricsManager.ParsingResult {
        // Build the XML document from the provided string
        val doc = buildDocument(xmlContent)

        // Extract metadata, agents, and song lines
        val agents = extractAgents(doc)
        // Unlike parseSyllable, this path does not check the timing value. Any timing is parsed as
        // line-level.
        val itunesTimingAttribute = extractItunesTiming(doc)

        val songLines = extractSongLines(doc, agents)

        // Return parsed results wrapped in a ParsingResult object
        return LyricsManager.ParsingResult(songLines, agents, itunesTimingAttribute)
    }

    /**
     * Parse TTML content for high-precision word-level syllable timing.
     *
     * Whitespace between sibling `<span>` elements is not part of any span's text content,
     * so it is detected on the raw string first: the pattern `/</span>\s+<span[^>]* begin="…"/`
     * captures the `begin` timestamp of each span that follows whitespace and maps it to `true`.
     * [extractSyllableSongLines] consults this map to insert a synthetic space word before
     * such a span.
     *
     * @param xmlContent The raw TTML string to parse.
     * @return A [LyricsManager.ParsingResult] with agents, parsed lines, and the `itunes:timing` value.
     */
    fun parseSyllable(xmlContent: String): LyricsManager.ParsingResult {
        // Regex-capture set: which `begin="…"` values mark a span that follows
        // whitespace in the raw TTML. [extractSyllableSongLines] consults this set to insert a
        // word-boundary space between two adjacent character-broken spans.
        val hasWhitespaceBefore = mutableMapOf<String, Boolean>()
        // Keys are the raw begin strings exactly as written, so a lookup only hits when
        // getAttribute("begin") returns the same text. A matching closing tag may belong to a
        // nested background span.
        val whitespaceBeforeRegex = "</span>\\s+<span[^>]* begin=\"([^\"]+)\"".toRegex()
        for (m in whitespaceBeforeRegex.findAll(xmlContent)) {
            val beginValue = m.groupValues[1]
            // Any span sharing a begin value with a whitespace-preceded span also gets the space,
            // because the key is the timestamp, not the element.
            hasWhitespaceBefore[beginValue] = true
        }
        // Build the XML document from the provided string
        val doc = buildDocument(xmlContent)

        val itunesTimingAttribute = extractItunesTiming(doc)

        // Only Word (syllable) timing is handled here; anything else yields no lines.
        if (itunesTimingAttribute != SYLLABLE_TIMING) {
            return LyricsManager.ParsingResult(emptyList(), emptyList(), itunesTimingAttribute)
        }

        // Extract metadata, agents, and song lines
        val agents = extractAgents(doc)
        val songLines = extractSyllableSongLines(doc, agents, hasWhitespaceBefore)

        // Return parsed results wrapped in a ParsingResult object
        return LyricsManager.ParsingResult(songLines, agents, itunesTimingAttribute)
    }

    // --- Helper Parsing Methods ---

    /**
     * Builds a DOM Document from a raw XML string.
     *
     * @param xmlContent The raw TTML content.
     * @return The parsed [Document] object.
     */
    private fun buildDocument(xmlContent: String): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Required: without namespace awareness, getElementsByTagNameNS and getAttributeNS
            // match nothing and every list comes back empty.
            isNamespaceAware = true
            // Refuse external entities and DTDs where the parser supports these features
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val builder = factory.newDocumentBuilder()
        return builder.parse(ByteArrayInputStream(xmlContent.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Extracts the iTunes-specific timing attribute from the root element.
     *
     * @param doc The parsed document.
     * @return The value of the `itunes:timing` attribute.
     */
    private fun extractItunesTiming(doc: Document): String {
        val tt = doc.documentElement
        // DOM returns an empty string for a missing attribute. The null checks also cover
        // implementations that return null, so the result is never null.
        val timing = tt.getAttributeNS(APPLE_MUSIC_LYRIC_TTML_INTERNAL_URI, "timing")
        if (timing.isNullOrEmpty()) Logger.warning(TAG, "itunes:timing attribute not found in TTML document.")
        return timing ?: ""
    }

    /**
     * Extracts Agent metadata (IDs and types) from the TTML metadata section.
     *
     * @param doc The parsed document.
     * @return A list of [Agent] objects found in the document.
     */
    private fun extractAgents(doc: Document): List<Agent> {
        val agents = mutableListOf<Agent>()
        val metadataNodes = doc.getElementsByTagNameNS(TTML_NAMESPACE_URI, "metadata")
        if (metadataNodes.length > 0) {
            // Only agents under the first metadata element are read.
            val metadata =  metadataNodes.item(0) as? Element
            if (metadata != null) {
                val agentNodes = metadata.getElementsByTagNameNS(TTML_METADATA_NAMESPACE_URI, "agent")
                for (i in 0 until agentNodes.length) {
                    val agentElem =  agentNodes.item(i) as? Element
                    if (agentElem != null) {
                        // Matched by qualified name, so the xml prefix must appear literally.
                        // Agents lacking either id or type are dropped.
                        val id = agentElem.getAttribute("xml:id")
                        val type = agentElem.getAttribute("type")
                        if (id.isNotEmpty() && type.isNotEmpty()) {
                            agents.add(Agent(id, type))
                        }
                    }
                }
            }
        } else {
            Logger.warning(TAG, "No metadata nodes found in TTML.")
        }
        return agents
    }

    /**
     * Extracts [SongLine] objects from a document containing word-level syllable timing.
     *
     * Handles **spacing** between syllables by tracking the end time of the previous span
     * and comparing it to the start time of the current one. If the gap exceeds 500 ms or
     * whitespace preceded the span in the source, a synthetic space word is generated.
     *
     * @param doc The parsed document.
     * @param agents Metadata agents used for voice alignment.
     * @param activeSpacesSpans Span `begin` values that are preceded by whitespace in the source.
     * @return A list of structured [SongLine] objects.
     */
    private fun extractSyllableSongLines(
        doc: Document,
        agents: List<Agent>,
        activeSpacesSpans: Map<String, Boolean> = emptyMap()
    ): List<SongLine> {
        val songLines = mutableListOf<SongLine>()
        // Numbering starts at 1 and only counts lines that produced words.
        var lineIndex = 1

        // Select all container divisions within the TTML body
        val divNodes = doc.getElementsByTagNameNS(TTML_NAMESPACE_URI, "div")

        for (i in 0 until divNodes.length) {
            val divElem =  divNodes.item(i) as? Element ?: continue
            val divAgentRaw = divElem.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "agent")
            val divAlignment = determineAlignment(divAgentRaw, agents)

            // Map the song part (Verse, Chorus, etc.) for UI display
            val songPart = getSongPart(divElem)

            val pNodes = divElem.getElementsByTagNameNS(TTML_NAMESPACE_URI, "p")

            // Process each paragraph (sequence of lyrics) within a division
            for (j in 0 until pNodes.length) {
                val pElem = pNodes.item(j) as? Element ?: continue
                val pAgentRaw = pElem.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "agent")
                val agent = determineAgent(pAgentRaw, agents)

                val pBeginTimeStr = pElem.getAttribute("begin")
                val pEndTimeStr = pElem.getAttribute("end")
                val pStartMs = parseTimeToMillis(pBeginTimeStr)
                val pEndMs = parseTimeToMillis(pEndTimeStr)

                val spans = pElem.getElementsByTagNameNS(TTML_NAMESPACE_URI, "span")

                val words = mutableListOf<Word>()
                // -1 means no timed span has been seen in this line yet, so no gap space is
                // inserted before the first one.
                var currentEndTime: Long = -1
                // Guards against consecutive spaces. Every synthetic space sets it and every
                // emitted character clears it.
                var wordHasSpace = false

                // Iterate through sub-syllabic spans to build structured words
                var k = 0
                while (k < spans.length) {
                    val spanElem = spans.item(k) as? Element
                    // Skip parent <span> elements if they have children <span> elements (e.g. <span begin... role="x-bg">
                    if (spanElem != null) {
                        // Wrapper spans are skipped so their text, which includes their children's
                        // text, is not emitted twice. Only leaf spans produce words.
                        if (spanElem.getElementsByTagNameNS(TTML_NAMESPACE_URI, "span").length> 0) {
                            k++
                            continue
                        }
                    } else {
                        k++
                        continue
                    }

                    val spanParent = spanElem.parentNode as? Element
                    // Background status comes from the parent's ttm role, not from the span
                    // itself.
                    val isSpanBg = spanParent?.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "role") == "x-bg"

                    if (isSpanBg) {
                        val bgSpans = mutableListOf<Element>()
                        // Collects the run of consecutive leaf spans whose parent has role x-bg
                        // and stops at the first one that doesn't. k is left on that span, so the
                        // outer loop resumes there without incrementing.
                        while (k < spans.length) {
                            val nextSpanElem = spans.item(k) as? Element
                            if (nextSpanElem != null) {
                                val nextSpanParent = nextSpanElem.parentNode as? Element
                                val isNextSpanBg = nextSpanParent?.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "role") == "x-bg"
                                if (isNextSpanBg) {
                                    bgSpans.add(nextSpanElem)
                                    k++
                                } else {
                                    break
                                }
                            } else {
                                k++
                            }
                        }

                        if (bgSpans.isNotEmpty()) {
                            val firstBgBeginStr = bgSpans.first().getAttribute("begin")
                            val firstBgBeginMs = parseTimeToMillis(firstBgBeginStr)

                            if (currentEndTime != -1L && !wordHasSpace) {
                                val gapMs = firstBgBeginMs - currentEndTime
                                // The synthetic space before a background run spans the previous
                                // end to the run's first begin. Its last argument is false, while
                                // words built from x-bg spans pass true.
                                if (gapMs > 500 || (activeSpacesSpans[firstBgBeginStr] ?: false)) {
                                    words.add(Word(currentEndTime, firstBgBeginMs, " ", false))
                                    wordHasSpace = true
                                }
                            }
                        }

                        var nestedPrevEndMs: Long = -1

                        for (l in bgSpans.indices) {
                            val bgSpanElem = bgSpans[l]
                            val nestedBeginTimeStr = bgSpanElem.getAttribute("begin")
                            val nestedEndTimeStr = bgSpanElem.getAttribute("end")

                            // Spans without both timestamps are dropped and do not move
                            // currentEndTime or nestedPrevEndMs.
                            if (nestedBeginTimeStr.isBlank() || nestedEndTimeStr.isBlank()) continue

                            val nestedBeginTimeMs = parseTimeToMillis(nestedBeginTimeStr)
                            val nestedEndTimeMs = parseTimeToMillis(nestedEndTimeStr)
                            // Updated before the text is processed so that a lone ")" below is
                            // placed at this span's end and the next regular span measures its gap
                            // from here.
                            currentEndTime = nestedEndTimeMs

                            // Gaps between background spans are measured from the previous
                            // background span's end. The first span of the run was already checked
                            // against currentEndTime above.
                            if (l > 0 && nestedPrevEndMs != -1L) {
                                if (!wordHasSpace) {
                                    val gapMs = nestedBeginTimeMs - nestedPrevEndMs
                                    if (gapMs > 500 || (activeSpacesSpans[nestedBeginTimeStr] ?: false)) {
                                        words.add(Word(nestedPrevEndMs, nestedBeginTimeMs, " ", true))
                                        wordHasSpace = true
                                    }
                                }
                            }

                            val textContent = (bgSpanElem.textContent ?: "")
                            var modifiedText = textContent
                            var appendClosingParen = false

                            // A leading "(" on the first background span becomes a zero-length
                            // space plus "(" at the span's begin; the space is left out when one
                            // was just added or the line has no words yet. The flag is cleared
                            // because the last emitted word is no longer a space.
                            if (l == 0 && modifiedText.startsWith("(")) {
                                if (!wordHasSpace && words.isNotEmpty()) {
                                    words.add(Word(nestedBeginTimeMs, nestedBeginTimeMs, " ", true))
                                }
                                words.add(Word(nestedBeginTimeMs, nestedBeginTimeMs, "(", true))
                                modifiedText = modifiedText.substring(1)
                                wordHasSpace = false
                            }
                            // Only the last span of the run loses a trailing ")". It is re-emitted
                            // as a zero-length word at that span's end.
                            if (l == bgSpans.size - 1 && modifiedText.endsWith(")")) {
                                modifiedText = modifiedText.substring(0, modifiedText.length - 1)
                                appendClosingParen = true
                            }

                            // A span whose text was only a parenthesis emits no characters but
                            // still advances nestedPrevEndMs for the next gap check.
                            if (modifiedText.isEmpty()) {
                                if (appendClosingParen) {
                                    words.add(Word(currentEndTime, currentEndTime, ")", true))
                                    wordHasSpace = false
                                }
                                nestedPrevEndMs = currentEndTime
                                continue
                            }

                            // Each space-separated part gets an equal share of the span's
                            // duration. For a span 1000–1600 with "ab cd", there are 2 parts of
                            // 300 ms: a space at 1300, then "a" 1000–1150, "b" 1150–1300, "c"
                            // 1300–1450, "d" 1450–1600.
                            val contentParts = modifiedText.split(" ")
                            val nestedPartsCount = contentParts.size
                            val nestedTotalDuration = nestedEndTimeMs - nestedBeginTimeMs

                            for (m in contentParts.indices) {
                                val part = contentParts[m]

                                if (m > 0 && !wordHasSpace) {
                                    val syntheticSpaceTime = (nestedBeginTimeMs + nestedTotalDuration * (m.toFloat() / nestedPartsCount)).toLong()
                                    words.add(Word(syntheticSpaceTime, syntheticSpaceTime, " ", true))
                                    wordHasSpace = true
                                }

                                if (part.isEmpty()) continue

                                val characters = part.map { it.toString() }
                                val nestedPartStartBaseMs = nestedBeginTimeMs + nestedTotalDuration * (m.toFloat() / nestedPartsCount)
                                val nestedPartEndBaseMs = if (m == nestedPartsCount - 1) nestedEndTimeMs
                                else (nestedBeginTimeMs + nestedTotalDuration * ((m + 1).toFloat() / nestedPartsCount)).toLong()

                                // The part start is a Float, so this duration is a Float and the
                                // slice below is truncated to whole ms. The last character ends at
                                // the part end and absorbs the remainder. For example, 3
                                // characters over 1000–1100 become 1000–1033, 1033–1066 and
                                // 1066–1100.
                                val nestedPartDuration = nestedPartEndBaseMs - nestedPartStartBaseMs
                                val nestedCharSliceMs = if (characters.isNotEmpty()) (nestedPartDuration / characters.size).toLong() else 0L

                                for (n in characters.indices) {
                                    val nestedCharStartMs = (nestedPartStartBaseMs + nestedCharSliceMs * n).toLong()
                                    val nestedCharEndMs = if (n == characters.size - 1) nestedPartEndBaseMs
                                    else (nestedPartStartBaseMs + nestedCharSliceMs * (n + 1)).toLong()

                                    words.add(Word(nestedCharStartMs, nestedCharEndMs, characters[n], true))
                                    // Parts come from split(" "), so no character is " " and this
                                    // always clears the flag after a character.
                                    wordHasSpace = characters[n] == " "
                                }
                            }
                            if (appendClosingParen) {
                                words.add(Word(nestedEndTimeMs, nestedEndTimeMs, ")", true))
                                wordHasSpace = false
                            }
                            nestedPrevEndMs = nestedEndTimeMs
                        }
                        // Do not increment k here as it was already incremented in the inner loop until reaching a non-background span
                    } else {
                        val beginTimeStr = spanElem.getAttribute("begin")
                        val endTimeStr = spanElem.getAttribute("end")

                        if (beginTimeStr.isBlank() || endTimeStr.isBlank()) {
                            k++
                            continue
                        }

                        val beginTimeMs = parseTimeToMillis(beginTimeStr)
                        val endTimeMs = parseTimeToMillis(endTimeStr)

                        // A regular span gets a space when it starts more than 500 ms after the
                        // previous end or whitespace preceded it in the source. For example, with
                        // a previous end of 4200 and a begin of 4800, a space covering 4200–4800
                        // is added.
                        if (currentEndTime != -1L && !wordHasSpace) {
                            val gapMs = beginTimeMs - currentEndTime
                            // Insert a space after a gap over 500 ms or where whitespace preceded this span
                            if (gapMs > 500 || (activeSpacesSpans[beginTimeStr] ?: false)) {
                                // Inject synthetic space word into words list
                                words.add(Word(currentEndTime, beginTimeMs, " ", false))
                                wordHasSpace = true
                            }
                        }

                        val textContent = spanElem.textContent ?: ""
                        // Spans with empty text add nothing and leave currentEndTime unchanged, so
                        // the next gap is measured from the earlier span.
                        if (textContent.isNotEmpty()) {
                            val contentParts = textContent.split(" ")
                            val partsCount = contentParts.size
                            val totalDuration = endTimeMs - beginTimeMs

                            // Split syllable text into character-level tokens
                            for (l in contentParts.indices) {
                                val part = contentParts[l]

                                // Handle internal spaces inside the syllable span
                                if (l > 0 && !wordHasSpace) {
                                    val syntheticSpaceTime = (beginTimeMs + totalDuration * (l.toFloat() / partsCount)).toLong()
                                    words.add(Word(syntheticSpaceTime,syntheticSpaceTime, " ", false))
                                    wordHasSpace = true
                                }

                                if (part.isEmpty()) continue

                                // Distribute timing across characters within the syllable
                                val characters = part.map { it.toString() }
                                // Float arithmetic; for example, with 2 parts over 0–1000, the
                                // second part starts at 500.0. The start values are truncated to
                                // Long where words are built.
                                val partStartBaseMs = beginTimeMs + totalDuration * (l.toFloat() / partsCount)
                                val partEndBaseMs = if (l == partsCount - 1) endTimeMs
                                else (beginTimeMs + totalDuration * ((l + 1).toFloat() / partsCount)).toLong()

                                val partDuration = partEndBaseMs - partStartBaseMs
                                val charSliceMs = if (characters.isNotEmpty()) (partDuration / characters.size).toLong() else 0L

                                for (m in characters.indices) {
                                    val charStartMs = (partStartBaseMs + charSliceMs * m).toLong()
                                    val charEndMs = if (m == characters.size - 1) partEndBaseMs
                                    else (partStartBaseMs + charSliceMs * (m + 1)).toLong()

                                    words.add(Word(charStartMs, charEndMs, characters[m], false))
                                    wordHasSpace = characters[m] == " "
                                }
                            }
                            // Anchor current time to the end of the processed syllable
                            currentEndTime = endTimeMs
                        }
                        k++
                    }
                }

                // Insert a terminal delimiter word to separate this paragraph from the next
                if (j + 1 < pNodes.length) {
                    val nextPElem = pNodes.item(j + 1) as? Element ?: continue
                    val nextPBeginTimeStr = nextPElem.getAttribute("begin")
                    val nextPBeginTimeMs = parseTimeToMillis(nextPBeginTimeStr)
                    // The delimiter runs from this paragraph's declared end to the next
                    // paragraph's begin, not from the last span. The last paragraph of each div
                    // gets none.
                    val delimiterWord = generateDelimiterWord(pEndMs, nextPBeginTimeMs)
                    words.add(delimiterWord)
                }

                // Convert word list into a SongLine if not empty
                if (words.isNotEmpty()) {
                    // Line text concatenates every word, including synthetic spaces, parentheses
                    // and the delimiter.
                    val lineText = words.joinToString("") { it.text }
                    songLines.add(SongLine(lineIndex, lineText,words, divAlignment, agent, songPart))
                    lineIndex++
                }
            }
        }

        return songLines
    }

    /**
     * Extracts line-level [SongLine] data.
     */
    private fun extractSongLines(doc: Document, agents: List<Agent>): List<SongLine> {
        val songLines = mutableListOf<SongLine>()
        var lineIndex = 1

        // Select all container divisions within the TTML body
        val divNodes = doc.getElementsByTagNameNS(TTML_NAMESPACE_URI, "div")
        for (i in 0 until divNodes.length) {
            val divElem = divNodes.item(i) as? Element ?: continue
            val divAgentRaw = divElem.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "agent")
            val divAlignment = determineAlignment(divAgentRaw, agents)

            // Map the song part (Verse, Chorus, etc.) for UI display
            val songPart = getSongPart(divElem)

            // Select paragraph (p) elements; each 'p' contains one line of synchronized lyrics
            val pNodes = divElem.getElementsByTagNameNS(TTML_NAMESPACE_URI, "p")
            for (j in 0 until pNodes.length) {
                val pElem = pNodes.item(j) as? Element ?: continue

                // Temporal bounds of the current paragraph
                val beginTimeMs = parseTimeToMillis(pElem.getAttribute("begin"))
                val endTimeMs = parseTimeToMillis(pElem.getAttribute("end"))

                val pAgentRaw = pElem.getAttributeNS(TTML_METADATA_NAMESPACE_URI, "agent")
                val agent = determineAgent(pAgentRaw, agents)

                // In simple line-synced lyrics, we process the paragraph text directly
                val pText = pElem.textContent ?: ""
                // Trimmed so that surrounding whitespace receives no share of the line's time.
                val trimmedText = pText.trim()

                // Break the text into characters; in line-synced lyrics, the only timing is
                // the line start and end. We linearly interpolate to create word boundaries.
                val characters = trimmedText.map { it.toString() }
                val charsCount = characters.size

                // An empty paragraph yields no line and no delimiter, and does not advance
                // lineIndex.
                if (charsCount == 0) continue

                // Calculate duration per character based on total line length
                val timePerChar = (endTimeMs - beginTimeMs) / charsCount
                val words = mutableListOf<Word>()

                // Construct a list of "Words" (characters) for this line
                for (wordPos in characters.indices) {
                    // timePerChar is integer division, and the last character absorbs the
                    // remainder. For example, 2000–3000 with 3 characters gives 333 ms slices:
                    // 2000–2333, 2333–2666 and 2666–3000.
                    val wordStart = beginTimeMs + (wordPos * timePerChar)
                    // Handle last character's end time to ensure it perfectly matches the line end
                    val wordEnd = if (wordPos == charsCount - 1) endTimeMs
                    else beginTimeMs + ((wordPos + 1) * timePerChar)

                    words.add(Word(wordStart, wordEnd, characters[wordPos], false))
                }

                // Insert a terminal delimiter word to separate this paragraph from the next
                if (j + 1 < pNodes.length) {
                    val nextPElem = pNodes.item(j + 1) as? Element ?: continue
                    val nextPBeginTimeStr = nextPElem.getAttribute("begin")
                    val nextPBeginTimeMs = parseTimeToMillis(nextPBeginTimeStr)
                    // Same delimiter rule as the syllable path: from this line's end to the next
                    // paragraph's begin, and none after a div's last paragraph.
                    val delimiterWord = generateDelimiterWord(endTimeMs, nextPBeginTimeMs)
                    words.add(delimiterWord)
                }

                // Construct the final SongLine object containing text, words, and metadata
                val lineText = words.joinToString("") { it.text }.trim()
                songLines.add(
                    SongLine(
                        lineIndex,
                        lineText,
                        words,
                        divAlignment,
                        agent,
                        songPart
                    )
                )
                lineIndex++
            }
        }

        return songLines
    }

    /**
     * Maps an agent ID to an [Alignment] enum.
     *
     * @param divAgent The agent ID string.
     * @param agents The full list of metadata agents.
     * @return The corresponding [Alignment] (LEFT or RIGHT).
     */
    private fun determineAlignment(divAgent: String, agents: List<Agent>): Alignment {
        if (divAgent.isEmpty()) return Alignment.LEFT

        // An agent id not declared in metadata falls back to LEFT even if it would otherwise
        // match.
        val agent = agents.find { it.id == divAgent } ?: return Alignment.LEFT
        val id = agent.id

        // Only "v2" maps to RIGHT. Every other declared id is LEFT.
        return when (id) {
            "v1" -> Alignment.LEFT
            "v2" -> Alignment.RIGHT
            else -> Alignment.LEFT
        }
    }

    /**
     * Translates iTunes internal song part strings into the [SongPart] model.
     *
     * @param divElem The `<div>` element containing the `songPart` attribute.
     * @return The identified [SongPart].
     */
    private fun getSongPart(divElem: Element): SongPart {
        val songPartStrRaw = divElem.getAttributeNS(APPLE_MUSIC_LYRIC_TTML_INTERNAL_URI, "songPart")
        if (songPartStrRaw.isEmpty()) return SongPart.Undefined

        return when (songPartStrRaw) {
            "PreChorus" -> SongPart.PreChorus
            "Intro" -> SongPart.Intro
            "Outro" -> SongPart.Outro
            "Verse" -> SongPart.Verse
            "Bridge" -> SongPart.Bridge
            "Chorus" -> SongPart.Chorus
            else -> {
                // Unknown values are kept visible in logs and mapped to Other, never to Undefined.
                // Undefined is only for a missing attribute.
                Logger.info(TAG, "New SongPart: $songPartStrRaw")
                SongPart.Other
            }
        }
    }

    private fun determineAgent(agentId: String, agents: List<Agent>): Agent {
        // Agent("", "") stands for no agent. An id missing from metadata keeps that id with an
        // empty type.
        if (agentId.isEmpty()) return Agent("", "")

        return agents.find { it.id == agentId } ?: Agent(agentId, "")
    }

    /**
     * Converts a TTML time string into absolute milliseconds.
     *
     * Supports formats like "0:03.22" or "03.22".
     *
     * @param timeStr The TTML timestamp string.
     * @return The calculated milliseconds.
     */
    private fun parseTimeToMillis(timeStr: String): Long {
        val trimmed = timeStr.trim()
        // find, not full match, so surrounding text such as a trailing "s" is ignored. A fraction
        // is mandatory, and a value with no "." returns 0.
        val regex = "(?:(\\d+):)?(\\d+)\\.(\\d+)".toRegex()
        val match = regex.find(trimmed) ?: return 0

        val (minuteStr, secondStr, fractionPart) = match.destructured

        val minutes = minuteStr.toLongOrNull() ?: 0
        val seconds = secondStr.toLongOrNull() ?: 0

        // Handles fractional seconds like .22 (220 ms) or .222 (222 ms)
        var fraction: Long = 0

        // Digits beyond milliseconds are truncated, not rounded, so ".2226" gives 222 and ".5"
        // gives 500.
        if (fractionPart.length >= 3) {
            val s = fractionPart.substring(0, 3)
            fraction = s.toLongOrNull() ?: fraction
        } else if (fractionPart.length == 2) {
            val s = fractionPart + "0"
            fraction = s.toLongOrNull() ?: fraction
        } else if (fractionPart.length == 1) {
            val s = fractionPart + "00"
            fraction = s.toLongOrNull() ?: fraction
        }

        // For example, "1:02.5" gives 60000 + 2000 + 500 = 62500 ms.
        return minutes * 60000 + seconds * 1000 + fraction
    }
}
