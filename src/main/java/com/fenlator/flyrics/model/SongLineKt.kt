package com.fenlator.flyrics.model

import android.graphics.Color
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun generateDelimiterWord(end: Long, nextStart: Long, waitSeconds: Long = 1000): Word {
    val diff = nextStart - end
    // A gap shorter than waitSeconds ends at its midpoint (end 1000, nextStart 1600 gives 1300);
    // otherwise it ends waitSeconds after end.
    return Word(end, if (waitSeconds > diff) diff / 2 + end else waitSeconds + end, "", false)
}

fun getColorForSongPart(songPart: SongPart): Int {
    return when (songPart) {
        // Alpha 20 of 255 gives each part only a faint tint.
        SongPart.Intro -> Color.argb(20, 30, 10, 200)
        SongPart.Verse -> Color.argb(20, 50, 10, 200)
        SongPart.Bridge -> Color.argb(20, 70, 10, 200)
        SongPart.PreChorus -> Color.argb(20, 120, 10, 200)
        SongPart.Chorus -> Color.argb(20, 150, 10, 200)
        SongPart.Outro -> Color.argb(20, 30, 150, 200)
        SongPart.Other -> Color.argb(20, 255, 10, 255)
        // Undefined gives 0, which is fully transparent, so no tint is drawn.
        SongPart.Undefined -> 0
    }
}

fun songLinesToJson(songLines: List<SongLine>): String {
    val json = Json {
        prettyPrint = false // 改行なしのコンパクトな形式
    }
    return json.encodeToString(songLines)
}

fun jsonToSongLines(jsonString: String): List<SongLine> {
    val json = Json {
        ignoreUnknownKeys = true // 不明なキーを無視
        prettyPrint = false
    }
    return json.decodeFromString<List<SongLine>>(jsonString)
}
