/*
 * Runs the fetch block and repackages its result as a FetchResultWithName.
 */
package com.fenlator.flyrics.lyrics

internal suspend fun fetchWithName(block: suspend () -> LyricsManager.FetchResult): LyricsManager.FetchResultWithName {
    // Destructuring is positional, so the component order must match this constructor's order.
    val (lines, hasSyllable, sourceName, mediaId) = block()
    return LyricsManager.FetchResultWithName(
        lines,
        hasSyllable,
        sourceName,
        mediaId
    )
}
