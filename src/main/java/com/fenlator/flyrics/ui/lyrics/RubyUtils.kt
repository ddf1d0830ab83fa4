/*
 * Text matching helpers in a stateless object: a character whitelist check and fuzzy substring
 * search built on edit distance. findApproxIndexOf and findApproxIndexOfExcluding slide a window
 * the length of the pattern over the text, score it with calcLevenshteinDistance and keep the
 * earliest lowest score. The excluding variant also drops any window overlapping a given range,
 * checked by overlapsWithUsedRanges. Both return null instead of a match whose distance ratio is
 * too high.
 */
package com.fenlator.flyrics.ui.lyrics

import kotlin.Pair
import kotlin.text.Regex

object RubyUtils {
    fun containsOnlyAllowedCharacters(text: String): Boolean {
        val allowedRegex = Regex("^[-A-Za-z0-9０-９''・/,. 、。?!？！（）()&＆%％ー　…]+$")
        // The regex needs one or more characters, so an empty string returns false.
        return allowedRegex.matches(text)
    }

    /**
     * [parserText] を `startSearch` から走査し、[lineText] と同じ長さの窓ごとに
     * レーベンシュタイン距離を計算して、最も距離が小さい窓の開始位置を返す。
     * 窓の先頭にある改行は飛ばす([lineText] 自体が改行で始まる場合を除く)。
     * 最小距離の [lineText] 長に対する比が [maxDistanceRatio] を超える場合や、
     * 候補が無い場合は null。
     */
    fun findApproxIndexOf(
        parserText: String,
        lineText: String,
        startSearch: Int = 0,
        maxDistanceRatio: Double = 0.3,
    ): Int? {
        if (lineText.isEmpty() || parserText.isEmpty() || startSearch >= parserText.length) return null
        val maxIndex = parserText.length - lineText.length
        if (maxIndex < startSearch) return null
        var bestIndex = -1
        var bestDistance = Int.MAX_VALUE
        for (i in startSearch..maxIndex) {
            var start = i
            // Leading newlines are skipped, so several values of i can resolve to the same start,
            // and the index returned is this adjusted start, not i.
            while (start < parserText.length && parserText[start] == '\n' && lineText[0] != '\n') start++
            val end = start + lineText.length
            // start never decreases as i grows, so once a window runs past the end no later one
            // fits.
            if (end > parserText.length) break
            val window = parserText.substring(start, end)
            val distance = calcLevenshteinDistance(window, lineText)
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = start
            }
        }
        if (bestIndex < 0) return null
        // Example: for a 10-character line a distance of 3 gives 0.3 and is accepted, while 4
        // gives 0.4 and returns null.
        return if (bestDistance.toDouble() / lineText.length <= maxDistanceRatio) bestIndex else null
    }

    /**
     * [findApproxIndexOf] と同様に [pattern] に最も近い位置を探すが、
     * [usedRanges] (`(start, end)`) のいずれかと重なる窓は候補から除外する。
     */
    fun findApproxIndexOfExcluding(
        parserText: String,
        pattern: String,
        usedRanges: List<Pair<Int, Int>>,
        startSearch: Int = 0,
        maxDistanceRatio: Double = 0.3,
    ): Int? {
        if (pattern.isEmpty() || parserText.isEmpty() || startSearch >= parserText.length) return null
        val maxIndex = parserText.length - pattern.length
        if (maxIndex < startSearch) return null
        val sortedUsedRanges = usedRanges.sortedBy { it.first }
        var bestIndex = -1
        var bestDistance = Int.MAX_VALUE
        for (i in startSearch..maxIndex) {
            var start = i
            while (start < parserText.length && parserText[start] == '\n' && pattern[0] != '\n') start++
            val end = start + pattern.length
            if (end > parserText.length) break
            // 使用済み範囲と1文字でも重なる窓は除外
            if (!overlapsWithUsedRanges(start, end, sortedUsedRanges)) {
                val window = parserText.substring(start, end)
                val distance = calcLevenshteinDistance(window, pattern)
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestIndex = start
                }
            }
        }
        if (bestIndex < 0) return null
        return if (bestDistance.toDouble() / pattern.length <= maxDistanceRatio) bestIndex else null
    }

    /** [start, end) がいずれかの使用済み範囲と重なるか */
    private fun overlapsWithUsedRanges(start: Int, end: Int, usedRanges: List<Pair<Int, Int>>): Boolean {
        for ((usedStart, usedEnd) in usedRanges) {
            // Ranges are half-open, so a used range (5, 8) does not overlap a window starting at
            // 8.
            if (end > usedStart && start < usedEnd) return true
        }
        return false
    }

    /** 2 文字列間のレーベンシュタイン距離(編集距離)。O(|s1|*|s2|)。 */
    fun calcLevenshteinDistance(s1: String, s2: String): Int {
        // Cell [i][j] holds the distance between the first i characters of s1 and the first j of
        // s2; the first row and column count pure insertions or deletions, so an empty string
        // yields the other's length.
        val dp = Array(s1.length + 1) { IntArray(s2.length + 1) }
        for (i in 0..s1.length) dp[i][0] = i
        for (j in 0..s2.length) dp[0][j] = j
        for (i in 1..s1.length) {
            for (j in 1..s2.length) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                // Deletion, insertion, and substitution or match; for kitten and sitting this
                // yields 3.
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost,
                )
            }
        }
        return dp[s1.length][s2.length]
    }
}
