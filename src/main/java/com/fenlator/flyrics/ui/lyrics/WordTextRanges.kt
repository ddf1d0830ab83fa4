/*
 * Lays words end to end, mapping each to a character range clipped to the text length.
 */
package com.fenlator.flyrics.ui.lyrics

import com.fenlator.flyrics.model.Word

fun calculateWordTextRanges(words: List<Word>, textLength: Int): List<WordTextRange> {
    var cursor = 0
    val safeTextLength = textLength.coerceAtLeast(0)

    return buildList {
        words.forEach { word ->
            val start = cursor.coerceAtMost(safeTextLength)
            cursor += word.text.length
            val end = cursor.coerceAtMost(safeTextLength)

            // Empty or overflowing words are dropped, so texts "ab", "cd", "e" over length 3 give
            // (0,2) and (2,3).
            if (start < end) {
                add(WordTextRange(word, start, end))
            }
        }
    }
}
