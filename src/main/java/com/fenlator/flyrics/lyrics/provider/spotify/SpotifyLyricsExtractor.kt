/*
 * Turns a Spotify lyrics response body into a FetchResult. A blank body gives an empty list tagged
 * with the NoSource display name. Any other body is decoded through SpotifySongLineConverter and
 * tagged with the Spotify display name, always with false as the second argument.
 */
package com.fenlator.flyrics.lyrics.provider.spotify

import android.content.Context

import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.model.SongLine

import kotlinx.serialization.json.Json

object SpotifyLyricsExtractor {
    private const val TAG = "SpotifyLyricsExtractor"

    // ==================== 歌词处理辅助函数 ====================
    private fun decodeSongLines(jsonString: String): List<SongLine> {
        // Unknown keys are ignored, so extra fields in the response do not fail decoding. A new
        // Json instance is built on every call.
        val json = Json { 
            ignoreUnknownKeys = true
            prettyPrint = false
        }
        return json.decodeFromString(SpotifySongLineConverter, jsonString)
    }

    fun apiResponseBodyToSongLines(context: Context, responseBodyStr: String): LyricsManager.FetchResult {

        if (responseBodyStr.isNullOrBlank()) {
            Logger.error(TAG, "returned empty body")
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }

        return LyricsManager.FetchResult(
            decodeSongLines(responseBodyStr),
            false,
            ApiType.Spotify.displayName
        )
    }

}
