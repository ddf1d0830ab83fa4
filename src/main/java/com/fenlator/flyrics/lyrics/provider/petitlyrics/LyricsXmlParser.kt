/*
 * Turns a decoded lyrics XML document into timed song lines with one Word per character. parse
 * walks the document with a pull parser. It records the text of <linenum> and <linestring>, and it
 * hands each <word> to readWord, which reads that word's times and string and stops on the word's
 * closing tag. Each word's time span is split evenly across its characters. A finished line is
 * held back until the next line that has words closes, so that a delimiter word reaching that
 * line's start can be appended to it.
 */
package com.fenlator.flyrics.lyrics.provider.petitlyrics

import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.model.generateDelimiterWord
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds no state of its own, because each parse call creates its own pull parser and accumulators.
 */
object LyricsXmlParser {

    fun parse(xmlContent: String): List<SongLine> {
        val parser = XmlPullParserFactory.newInstance().apply {
            // With namespaces off, tag names are matched as the plain strings in the when branches
            // below.
            isNamespaceAware = false
        }.newPullParser()

        parser.setInput(StringReader(xmlContent))
        var eventType = parser.eventType

        val songLines = mutableListOf<SongLine>()
        // These accumulate the line being read. They are reset after each </line> that produced
        // words.
        var currentLineNum = 0
        var currentLineString = ""
        var currentWords = mutableListOf<Word>()
        // Holds a finished line that is not emitted yet, because its delimiter word must end where
        // the next line begins.
        var pendingLineData: LineData? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        // <linenum>: 行号
                        // linenum: line number
                        "linenum" -> {
                            // Steps onto the element's text. Missing or non-numeric text gives 0.
                            parser.next()
                            currentLineNum = parser.text?.toIntOrNull() ?: 0
                        }

                        // <linestring>: 该行完整文本
                        // linestring: full line text
                        "linestring" -> {
                            parser.next()
                            currentLineString = parser.text ?: ""
                        }

                        // <word>: 歌词词/字
                        // word: lyric word/character
                        "word" -> {
                            // readWord consumes events up to the matching </word>, so the next
                            // outer parser.next() moves past the word.
                            val wordData = readWord(parser)
                            // 字间时间：均分到每个字符
                            // per-character timing: distribute to each character
                            // Split by code point, so a character outside the basic plane stays whole.
                            val chars = wordData.text.codePoints().toArray().map { String(Character.toChars(it)) }
                            val totalMs = wordData.endTime - wordData.startTime
                            // The guard avoids dividing by zero for empty word text, which then
                            // adds no Word at all.
                            val perCharMs = if (chars.isNotEmpty()) totalMs / chars.size else 0L

                            chars.forEachIndexed { index, charStr ->
                                val charStart = wordData.startTime + index * perCharMs
                                // The last character ends exactly at the word's end, which absorbs
                                // the remainder of the integer division (2 ms in the example).
                                val charEnd = if (index == chars.size - 1) {
                                    // 最后一个字符到词结束时间
                                    // last character to word end time
                                    wordData.endTime
                                } else {
                                    charStart + perCharMs
                                }
                                currentWords.add(
                                    Word(
                                        startTime = charStart,
                                        endTime = charEnd,
                                        text = charStr,
                                        isBackground = false
                                    )
                                )
                            }
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.name == "line") {
                        // A line without words is skipped. Its number and text are not reset here,
                        // so the next line's tags overwrite them.
                        if (currentWords.isNotEmpty()) {
                            val lineStart = currentWords.first().startTime
                            val lineEnd = currentWords.last().endTime

                            // 为上一行追加一个延续到本行开始的分隔词
                            // append a delimiter word to the previous line, lasting until this line starts
                            if (pendingLineData != null) {
                                // The gap runs from the previous line's last word end to this
                                // line's first word start.
                                val interludeWord = generateDelimiterWord(
                                    pendingLineData.lastWordEndTime,
                                    lineStart
                                )
                                songLines.add(SongLine(
                                    lineNum = pendingLineData.lineNum,
                                    lineString = pendingLineData.lineString,
                                    words = pendingLineData.words + interludeWord,
                                    alignment = Alignment.LEFT,
                                    agent = Agent("", "")
                                ))
                            }

                            // toList snapshots the words before currentWords is replaced by a
                            // fresh list below.
                            pendingLineData = LineData(
                                lineNum = currentLineNum,
                                lineString = currentLineString,
                                words = currentWords.toList(),
                                lastWordEndTime = lineEnd
                            )

                            currentWords = mutableListOf()
                            currentLineNum = 0
                            currentLineString = ""
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // 处理最后一行
        // handle last line
        if (pendingLineData != null) {
            // The last line gets no delimiter word because no following line start exists.
            songLines.add(SongLine(
                lineNum = pendingLineData.lineNum,
                lineString = pendingLineData.lineString,
                words = pendingLineData.words,
                alignment = Alignment.LEFT,
                agent = Agent("", "")
            ))
        }

        return songLines
    }

    /**
     * Expects the parser on the <word> START_TAG. In XmlPullParser an END_TAG has the same depth
     * as its START_TAG, so the depth check below stops only at this word's own closing tag.
     * Children that are missing leave 0 or empty text.
     */
    private fun readWord(parser: XmlPullParser): Word {
        var startTime = 0L
        var endTime = 0L
        var text = ""
        val startDepth = parser.depth

        // The first event is the <word> start tag itself, which matches none of the child names.
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "starttime" -> {
                            parser.next()
                            startTime = parser.text?.toLongOrNull() ?: 0L
                        }
                        "endtime" -> {
                            parser.next()
                            endTime = parser.text?.toLongOrNull() ?: 0L
                        }
                        "wordstring" -> {
                            parser.next()
                            text = parser.text ?: ""
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "word" && parser.depth == startDepth) {
                        break
                    }
                }
            }
            eventType = parser.next()
        }

        return Word(
            startTime = startTime,
            endTime = endTime,
            text = text
        )
    }
    /**
     * The pending line, plus its last word's end time, which becomes the start of the delimiter
     * word.
     */
    private data class LineData(
        val lineNum: Int,
        val lineString: String,
        val words: List<Word>,
        val lastWordEndTime: Long
    )
}
