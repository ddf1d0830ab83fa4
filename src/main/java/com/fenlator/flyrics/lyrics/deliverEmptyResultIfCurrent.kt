/*
 * Delivers the given empty result, with a null ruby result, only if its request is still current.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser
import kotlin.jvm.internal.Ref

/**
 * Deliver empty result if current request
 */
fun deliverEmptyResultIfCurrent(
    manager: LyricsManager,
    requestId: Ref.LongRef,
    onLyricsFetched: (LyricsManager.FetchResult, UtatenXmlParser.FetchRubyResult?) -> Unit,
    emptyResult: LyricsManager.FetchResult
) {
    // The id is read from the shared ref at call time, not captured earlier.
    if (manager.isCurrentRequest(requestId.element)) {
        onLyricsFetched(emptyResult, null)
    }
}
