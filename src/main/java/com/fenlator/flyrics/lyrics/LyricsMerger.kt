/*
 * Combines two parsed versions of the same lyrics line by line. Text, alignment, agent and song
 * part come from the normal result, while word start and end times and the background flag come
 * from the syllable result. Lines are paired by index, and whichever list is longer adds its extra
 * lines unchanged at the end.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word

object LyricsMerger {
    const val TAG = "LyricsMerger"

    fun mergeLyrics(normalResult: LyricsManager.ParsingResult, syllableResult: LyricsManager.ParsingResult): List<SongLine> {
        val mergedSongLines = mutableListOf<SongLine>()
        val normalLines = normalResult.songLines
        val syllableLines = syllableResult.songLines

        val commonLength = minOf(normalLines.size, syllableLines.size)
        for (i in 0 until commonLength) {
            val baseLine = normalLines[i]
            val syllableLine = syllableLines[i]
            val mergedWords = mutableListOf<Word>()
            var syllableIndex = 0

            // Syllable words are used in order, and the index only moves on when one is used. For
            // base words "Hello", " ", "world" against syllables "Hel", "lo": "Hello" takes the
            // timing of "Hel", the blank base word is copied without moving the index, and "world"
            // takes the timing of "lo".
            for (baseWord in baseLine.words) {
                val syllableWord = syllableLine.words.getOrNull(syllableIndex)
                when {
                    syllableWord?.text?.trim()?.isEmpty() == true && baseWord.text.trim().isEmpty() -> {
                        mergedWords.add(Word(syllableWord.startTime, syllableWord.endTime, baseWord.text, syllableWord.isBackground))
                        syllableIndex++
                    }
                    baseWord.text.trim().isEmpty() -> mergedWords.add(baseWord.copy())
                    syllableWord == null -> mergedWords.add(baseWord.copy())
                    else -> {
                        mergedWords.add(Word(syllableWord.startTime, syllableWord.endTime, baseWord.text, syllableWord.isBackground))
                        syllableIndex++
                    }
                }
            }
            // The line text is rebuilt from the merged words and trimmed, so it follows the base
            // words' text.
            mergedSongLines.add(SongLine(
                baseLine.lineNum,
                mergedWords.joinToString("") { it.text }.trim(),
                mergedWords,
                baseLine.alignment,
                baseLine.agent,
                baseLine.songPart
            ))
        }

        // Surplus lines from either list are copied as they are, with no syllable timing added.
        if (normalLines.size > commonLength) {
            for (i in commonLength until normalLines.size) mergedSongLines.add(normalLines[i].copy())
        }
        if (syllableLines.size > commonLength) {
            for (i in commonLength until syllableLines.size) mergedSongLines.add(syllableLines[i].copy())
        }
        return mergedSongLines
    }
}
