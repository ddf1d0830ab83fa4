/*
 * Looks up synced lyrics for the current media by POSTing form requests to the lyrics endpoint
 * through ApiFetcherUtils.fetchAndCache, trying up to five parameter sets from most to least
 * specific. Each attempt's body is turned into song lines by PetitlyricsLyricsExtractor. The first
 * non-empty result is returned as a successful Petitlyrics FetchResult. A blank title, all
 * attempts coming back empty, or any exception gives an empty NoSource result.
 */
package com.fenlator.flyrics.lyrics.provider.petitlyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.Config
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.ApiFetcherUtils
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.utils.saveApiResponseBody
import okhttp3.FormBody
import okhttp3.Request

object PetitlyricsLyricsFetcher {
    private const val TAG = "PetitlyricsLyricsFetcher"

    fun fetchLyricsFromPetitlyrics(
        context: Context,
        mediaData: FloatingWindowService.MediaData
    ): LyricsManager.FetchResult {
        // A blank title returns before any request. Other fields are sent even when blank.
        if (mediaData.title.isBlank()) {
            val logMessage = context.getString(R.string.log_insufficient_key_info)
            Logger.debug(TAG, logMessage)
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }

        try {
            // 构建多组请求参数进行尝试
            // build multiple parameter sets to attempt
            val paramSets = listOf(
                // 尝试所有参数
                // try all params
                mapOf(
                    "key_title" to mediaData.title,
                    "key_artist" to mediaData.artist,
                    "key_album" to mediaData.album,
                    "key_duration" to mediaData.duration.toString()
                ),
                // 尝试使用albumArtist
                // try using albumArtist
                mapOf(
                    "key_title" to mediaData.title,
                    "key_artist" to mediaData.albumArtist,
                    "key_album" to mediaData.album,
                    "key_duration" to mediaData.duration.toString()
                ),
                // 尝试没有album
                // try without album
                mapOf(
                    "key_title" to mediaData.title,
                    "key_artist" to mediaData.artist,
                    "key_duration" to mediaData.duration.toString()
                ),
                // 尝试没有album，使用albumArtist
                // try without album, using albumArtist
                mapOf(
                    "key_title" to mediaData.title,
                    "key_artist" to mediaData.albumArtist,
                    "key_duration" to mediaData.duration.toString()
                ),
                // 尝试只用标题
                // try using only title
                mapOf(
                    "key_title" to mediaData.title,
                    "key_duration" to mediaData.duration.toString()
                )
            )

            for (params in paramSets) {
                // A fresh builder and form are made for each attempt, so the fixed fields below
                // repeat in every request.
                val baseBuilder = Request.Builder()
                    .url("${Config.PETITLYRICS_URL}/api/GetPetitLyricsData.php")

                val formBuilder = FormBody.Builder()
                    .add("lyricsType", "3")
                    .add("index", "0")
                    .add("maxCount", "1")
                    .add("terminalType", "4")
                    .add("userId", "")
                    .add("clientAppId", "YOUR_CLIENT_APP_ID")
                    .add("logFlag", "0")

                // 添加动态参数
                // add dynamic parameters
                params.forEach { (key, value) -> formBuilder.add(key, value) }

                // The builder is captured by the request lambda below, so the POST body must be
                // attached before fetchAndCache calls it.
                baseBuilder.post(formBuilder.build())

                // The endpoint URL followed by this parameter map's hash code keys the attempts
                // apart from one another.
                val cacheKeyUrl =
                    "${Config.PETITLYRICS_URL}/api/GetPetitLyricsData.php" + params.hashCode()

                // Responses are grouped by the media app's package name.
                val platformDir = "petitlyrics/${mediaData.packageName}"

                // The three callbacks build the request, handle a failure and return no lines, and
                // parse a response body into lines.
                val result = ApiFetcherUtils.fetchAndCache(
                    TAG, ApiType.Petitlyrics.displayName, context,
                    cacheKeyUrl, mediaData, platformDir, "xml",
                    { baseBuilder.build() },
                    { statusCode, exception ->
                        if (exception != null) {
                            val logMessage = context.getString(
                                R.string.log_exception_occurred,
                                exception.message
                            )
                            Logger.error(TAG, logMessage)
                        } else {
                            val logMessage = context.getString(
                                R.string.log_lyrics_api_failed,
                                statusCode
                            )
                            Logger.error(TAG, logMessage)
                        }
                        // An empty list here makes the loop move on to the next parameter set.
                        emptyList()
                    },
                    { body ->
                        // 从XML解析歌词
                        // parse lyrics from XML
                        val songLines = PetitlyricsLyricsExtractor.apiResponseBodyToSongLines(body)
                        // An empty parse is logged but still returned, so the loop tries the next
                        // set.
                        if (songLines.isEmpty()) {
                            val logMessage =
                                context.getString(R.string.log_lyrics_not_found)
                            Logger.error(TAG, logMessage)
                        }
                        songLines
                    }
                )

                if (result.isNotEmpty()) {
                    return LyricsManager.FetchResult(result, true, ApiType.Petitlyrics.displayName)
                }
            }
            // Reached only after every parameter set has returned no lines.
            val logMessage = context.getString(R.string.log_lyrics_not_found)
            Logger.error(TAG, logMessage)
            // Saves the "404" marker through saveApiResponseBody, using the same directory and
            // "xml" extension as the cached attempts but the bare endpoint URL.
            saveApiResponseBody(context, "${Config.PETITLYRICS_URL}/api/GetPetitLyricsData.php", mediaData, "404", "petitlyrics/${mediaData.packageName}", "xml")

            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        } catch (e: Exception) {
            e.printStackTrace()
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }
    }
}
