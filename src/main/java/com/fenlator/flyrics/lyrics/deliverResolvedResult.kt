/*
 * Sends the resolved final and ruby results to the callback only if the request is still current.
 */
package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser
import kotlin.jvm.internal.Ref

/**
 * Deliver resolved result if current request
 */
fun deliverResolvedResult(
    manager: LyricsManager,
    requestId: Ref.LongRef,
    onLyricsFetched: (LyricsManager.FetchResult, UtatenXmlParser.FetchRubyResult?) -> Unit,
    resolvedFinalResult: Ref.ObjectRef<LyricsManager.FetchResult>,
    resolvedRubyResult: UtatenXmlParser.FetchRubyResult?
) {
    // Both refs are read now, so the latest id and final result are used.
    if (manager.isCurrentRequest(requestId.element)) {
        onLyricsFetched(resolvedFinalResult.element, resolvedRubyResult)
    }
}
