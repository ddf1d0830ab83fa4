/*
 * Models a lyric line whose start and end times come from its words, plus helpers that build a
 * blank gap word, map a song part to a faint highlight color, and convert line lists to and from
 * compact JSON.
 */
package com.fenlator.flyrics.model

import android.graphics.Color
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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
     * Transient, so it is computed from words at construction rather than written to JSON; an
     * empty word list gives 0.
     */
    @Transient
    val lineStart = words.minOfOrNull { it.startTime } ?: 0L

    @Transient
    val lineEnd = words.maxOfOrNull { it.endTime } ?: 0L
}

fun generateDelimiterWord(end: Long, nextStart: Long, waitMs: Long = 1000): Word {
    val diff = nextStart - end
    // A gap shorter than waitMs ends at its midpoint (end 1000, nextStart 1600 gives 1300);
    // otherwise it ends waitMs after end.
    return Word(end, if (waitMs > diff) diff / 2 + end else waitMs + end, "", false)
}

/**
 * Every part except Undefined gets alpha 20, a faint tint; Undefined returns 0, which is fully
 * transparent.
 */
fun getColorForSongPart(songPart: SongPart): Int {
    return when (songPart) {
        SongPart.Intro -> Color.argb(20, 30, 10, 200)
        SongPart.Verse -> Color.argb(20, 50, 10, 200)
        SongPart.Bridge -> Color.argb(20, 70, 10, 200)
        SongPart.PreChorus -> Color.argb(20, 120, 10, 200)
        SongPart.Chorus -> Color.argb(20, 150, 10, 200)
        SongPart.Outro -> Color.argb(20, 30, 150, 200)
        SongPart.Other -> Color.argb(20, 255, 10, 255)
        SongPart.Undefined -> 0
    }
}

fun songLinesToJson(songLines: List<SongLine>): String {
    val json = Json {
        prettyPrint = false // 改行なしのコンパクトな形式
    }
    return json.encodeToString(songLines)
}

/**
 * ignoreUnknownKeys lets JSON with extra fields decode, but missing fields without defaults, such
 * as lineNum, still fail.
 */
fun jsonToSongLines(jsonString: String): List<SongLine> {
    val json = Json {
        ignoreUnknownKeys = true // 不明なキーを無視
        prettyPrint = false
    }
    return json.decodeFromString<List<SongLine>>(jsonString)
}
