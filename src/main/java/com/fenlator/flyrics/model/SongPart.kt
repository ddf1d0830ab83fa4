/*
 * Lists the sections a lyric line can belong to; Undefined is the SongLine default.
 */
package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable

@Serializable
enum class SongPart {
    Intro, Verse, Bridge, PreChorus, Chorus, Outro, Other, Undefined
}
