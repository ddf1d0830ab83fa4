/*
 * Fetches lyrics from a configured flyrics server by posting the track's title, artist, duration
 * and player package name as JSON with a bearer token. The request is passed to
 * ApiFetcherUtils.fetchAndCache along with a request factory, a failure handler and a parser. The
 * parser turns the response's mergedLyrics, usedSyllable and service fields into a
 * LyricsManager.FetchResult. Every early exit and failure path gives the same empty result,
 * labelled with the NoSource display name.
 */
package com.fenlator.flyrics.lyrics.provider.flyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.ApiFetcherUtils
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.model.jsonToSongLines
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 使用flyrics api 获取歌词
 */
object FlyricsApiLyricsFetcher {
    private const val TAG = "FlyricsApiLyricsFetcher"

    /**
     * Surrounding spaces and trailing slashes are removed, and the search path is added unless it
     * is already there. So "host/api/" becomes "host/api/api/v1/lyrics/search", while
     * "host/api/v1/lyrics/search/" becomes "host/api/v1/lyrics/search".
     */
    private fun buildSearchUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().trimEnd('/')
        return if (trimmed.endsWith("/api/v1/lyrics/search")) {
            trimmed
        } else {
            "$trimmed/api/v1/lyrics/search"
        }
    }

    /**
     * api返回的response转换为SongLine
     */
    private fun apiResponseBodyToSongLines(responseBodyStr: String): LyricsManager.FetchResult {
        Logger.lyrics(TAG, responseBodyStr)
        // A blank body gives the empty NoSource result; a non-blank body that is not valid JSON
        // makes the JSONObject constructor throw.
        if (responseBodyStr.isBlank()) {
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }

        val rootObject = JSONObject(responseBodyStr)

        val mergedLyrics = rootObject.optString("mergedLyrics", "")
        val usedSyllable = rootObject.optBoolean("usedSyllable", false)

        val songLines = jsonToSongLines(mergedLyrics)

        // Use service field from API response for display
        // optString gives "" for a missing field, never null.
        val displayService = rootObject.optString("service").ifEmpty { ApiType.Flyrics.displayName }

        return LyricsManager.FetchResult(songLines, usedSyllable, displayService)
    }

    /**
     * 从flyrics api获取歌词
     */
    fun fetchLyricsFromFlyrics(context: Context, mediaData: FloatingWindowService.MediaData, token: String): LyricsManager.FetchResult {
        val emptyReturnValue = LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)

        // A blank token or a blank title returns before any settings are read or any request is
        // built.
        if (token.isBlank()) {
            Logger.debug(TAG, context.getString(R.string.log_message_token_blank))
            return emptyReturnValue
        }
        if (mediaData.title.isBlank()) {
            Logger.debug(TAG, context.getString(R.string.log_insufficient_key_info))
            return emptyReturnValue
        }
        try{
            val flyricsUrl = PreferencesManager.getLyricsConfig(context).flyricsUrl
            if (flyricsUrl.isBlank()) {
                Logger.info(TAG, context.getString(R.string.log_skipping_lyrics_due_to_no_flyrics_url))
                return emptyReturnValue
            }

            val url = buildSearchUrl(flyricsUrl)

            val requestBodyJson = JSONObject().apply {
                put("title", mediaData.title)
                put("artist", mediaData.artist)
                put("duration", mediaData.duration)
                put("source", mediaData.packageName)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = requestBodyJson.toString().toRequestBody(mediaType)

            // The builder is filled once, and the lambda passed below calls build() on it to make
            // the Request.
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token")

            // The last lambda parses a response body. The one before it receives a code and an
            // optional exception, logs the exception message if there is one and the code
            // otherwise, and always returns the empty result.
            return ApiFetcherUtils.fetchAndCache(
                TAG,
                ApiType.Flyrics.displayName,
                context,
                url,
                mediaData,
                "flyrics/" + mediaData.packageName,
                "json",
                { requestBuilder.build() },
                { code: Int, exception: Throwable? ->
                    if (exception != null) {
                        Logger.error(TAG, context.getString(R.string.log_exception_occurred, exception.message))
                    } else {
                        Logger.error(TAG, context.getString(R.string.log_lyrics_api_failed, code))
                    }
                    emptyReturnValue
                },
            ) { responseBodyStr -> apiResponseBodyToSongLines(responseBodyStr) }
        } catch (e: Exception) {
            // Catches failures from reading preferences, from setting the URL (OkHttp's url()
            // rejects strings that are not valid HTTP or HTTPS URLs), and anything fetchAndCache
            // lets through, such as a JSON parse error.
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
            return emptyReturnValue
        }
    }
}
