/*
 * Fetches lyrics for the playing track from an HTTP endpoint whose URL comes from the stored
 * lyrics config. fetchLyricsFromSelfHosted checks the title and URL, posts title, artist and
 * duration as JSON, and passes the request to ApiFetcherUtils.fetchAndCache. That helper gets a
 * cache path built from the media's package name and a parse callback, apiResponseBodyToSongLines,
 * which turns the mergedLyrics and usedSyllable fields into a FetchResult. Blank input, a missing
 * URL, an error callback or a caught exception all give an empty result labelled with the NoSource
 * name.
 */
package com.fenlator.flyrics.lyrics.provider.selfhosted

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

object SelfHostedApiLyricsFetcher {

    private const val TAG = "SelfHostedApiLyricsFetcher"

    private fun apiResponseBodyToSongLines(responseBodyStr: String): LyricsManager.FetchResult {
        Logger.lyrics(TAG, responseBodyStr)

        // A blank body is returned as an empty NoSource result before parsing, because JSONObject
        // rejects empty text.
        if (responseBodyStr.isBlank()) {
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }

        val apiResponse = JSONObject(responseBodyStr)
        // Missing keys fall back to an empty string and false; a non-blank body that is not a JSON
        // object makes the constructor throw instead.
        val mergedLyricsStr = apiResponse.optString("mergedLyrics", "")
        val usedSyllable = apiResponse.optBoolean("usedSyllable", false)

        return LyricsManager.FetchResult(
            jsonToSongLines(mergedLyricsStr),
            usedSyllable,
            displayName = ApiType.SelfHosted.displayName
        )
    }

    fun fetchLyricsFromSelfHosted(context: Context, mediaData: FloatingWindowService.MediaData): LyricsManager.FetchResult {
        // This one empty result is returned on every failure path, including from onError below.
        val noResult = LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)

        // Only the title is required; artist and duration are sent as they are, even if empty.
        if (mediaData.title.isBlank()) {
            Logger.debug(TAG, context.getString(R.string.log_insufficient_key_info))
            return noResult
        }

        try {
            val selfHostedApiUrl: String = PreferencesManager.getLyricsConfig(context).selfHostedApiUrl
            if (selfHostedApiUrl.isBlank()) {
                Logger.info(TAG, context.getString(R.string.log_skipping_lyrics_due_to_no_self_hosted_url))
                return noResult
            }

            val jsonBody = JSONObject().apply {
                put("title", mediaData.title)
                put("artist", mediaData.artist)
                put("duration", mediaData.duration)
            }.toString()
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = jsonBody.toRequestBody(mediaType)

            // OkHttp's url() throws on a malformed address, which the catch below turns into the
            // empty result.
            val requestBuilder = Request.Builder()
                .url(selfHostedApiUrl)
                .post(requestBody)

            return ApiFetcherUtils.fetchAndCache(
                tag = TAG,
                displayName = ApiType.SelfHosted.displayName,
                context = context,
                basePath = selfHostedApiUrl,
                mediaData = mediaData,
                cacheSubPath = "selfhosted/${mediaData.packageName}",
                fileName = "json",
                buildRequest = { requestBuilder.build() },
                onError = { code, e ->
                    e?.let { Logger.error(TAG, context.getString(R.string.log_exception_occurred, it.message)) }
                        ?: Logger.error(TAG, context.getString(R.string.log_lyrics_api_failed, code))
                    noResult
                },
                parse = { responseBody -> apiResponseBodyToSongLines(responseBody) }
            )
        } catch (e: Exception) {
            // This covers failures in reading preferences, building the request and anything
            // thrown out of fetchAndCache.
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
            return noResult
        }
    }
}
