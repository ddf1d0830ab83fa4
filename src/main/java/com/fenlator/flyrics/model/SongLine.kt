package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SongLine(
    val lineNum: Int,
    val lineString: String,
    val words: List<Word>,
    val alignment: Alignment = Alignment.LEFT,
    val agent: Agent,
    val songPart: SongPart = SongPart.Undefined,
    var rubies: List<RubyInfo> = emptyList(),
    var hasLargeSpace: Boolean = false
) {
    /**
     * Not serialized: lineStart and lineEnd are recomputed from words after decoding, and are 0
     * when words is empty.
     */
    @Transient
    val lineStart = words.minOfOrNull { it.startTime } ?: 0L

    @Transient
    val lineEnd = words.maxOfOrNull { it.endTime } ?: 0L
}
