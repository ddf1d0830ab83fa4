/*
 * Pairs a word with its half-open character range [start, endExclusive) in the line text.
 */
package com.fenlator.flyrics.ui.lyrics

import com.fenlator.flyrics.model.Word

data class WordTextRange(
    val word: Word,
    val start: Int,
    val endExclusive: Int
)
