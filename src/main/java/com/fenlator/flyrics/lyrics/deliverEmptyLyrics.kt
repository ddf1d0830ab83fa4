/*
 * Passes the given empty result to the callback with a null ruby result and no request check.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser

/**
 * Deliver empty lyrics result
 */
fun deliverEmptyLyrics(
    onLyricsFetched: (LyricsManager.FetchResult, UtatenXmlParser.FetchRubyResult?) -> Unit,
    emptyResult: LyricsManager.FetchResult
) {
    onLyricsFetched(emptyResult, null)
}
