/*
 * Pulls the TTML lyrics string out of two shapes of JSON API response. The normal response nests
 * it as data[0].relationships.lyrics.data[0].attributes.ttml, while the syllable response holds it
 * directly at data[0].attributes.ttml. In both functions, every missing or empty step throws, the
 * catch logs the message, and the caller gets null instead of an exception. A TTML string that is
 * found is logged in full before it is returned.
 */
package com.fenlator.flyrics.lyrics.provider.apple

import android.content.Context
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import org.json.JSONObject

/**
 * 从 API 响应中提取 TTML 内容的工具类
 */
object AppleMusicLyricsExtractor {
    private const val TAG = "AppleMusicLyricsExtractor"

    /**
     * API响应type normal 返回对应TTML
     * @param bodyString API响应内容
     * @return 如果解析成功，返回对应ttml；否则返回null
     */
    fun normalApiResponseBodyToTtml(context: Context, bodyString: String): String? {
        // Each lookup step throws rather than returning, so one catch block turns every failure
        // into a logged null, including malformed JSON from the JSONObject constructor.
        try {
            if (bodyString.isBlank()) {
                // For a blank body, the not-found message is logged here and logged again by the
                // catch below.
                Logger.error(TAG, context.getString(R.string.log_lyrics_not_found))
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            val rootObject = JSONObject(bodyString)

            // 获取 data 数组
            val dataArray = rootObject.optJSONArray("data")
            if (dataArray == null || dataArray.length() == 0) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取第一个数据对象
            val dataObject = dataArray.getJSONObject(0)

            // 获取 relationships 对象
            val relationships = dataObject.optJSONObject("relationships")
            if (relationships == null) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取 lyrics 对象
            val lyrics = relationships.optJSONObject("lyrics")
            if (lyrics == null) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取 lyrics 的 data 数组
            val lyricsDataArray = lyrics.optJSONArray("data")
            if (lyricsDataArray == null || lyricsDataArray.length() == 0) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取第一个 lyrics 数据对象
            val lyricsDataObject = lyricsDataArray.getJSONObject(0)

            // 获取 attributes 对象
            val attributes = lyricsDataObject.optJSONObject("attributes")
            if (attributes == null) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取 ttml 字段
            val ttml = attributes.optString("ttml", "")
            if (ttml.isBlank()) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            Logger.lyrics(TAG, "ttml(normalApi): $ttml")
            return ttml
        } catch (e: Exception) {
            // e.message.toString() gives the text null when the exception has no message.
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message.toString()))
            return null
        }
    }

    /**
     * API响应type syllable返回对应TTML
     * @param bodyString API响应内容
     * @return 如果解析成功，返回对应ttml；否则返回null
     */
    fun syllableApiResponseBodyToTtml(context: Context, bodyString: String): String? {
        try {
            if (bodyString.isBlank()) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            val rootObject = JSONObject(bodyString)

            // 获取 data 数组
            val dataArray = rootObject.optJSONArray("data")
            if (dataArray == null || dataArray.length() == 0) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取第一个数据对象
            val dataObject = dataArray.getJSONObject(0)

            // 获取 attributes 对象
            val attributes = dataObject.optJSONObject("attributes")
            if (attributes == null) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            // 获取 ttml 字段
            val ttml = attributes.optString("ttml", "")
            if (ttml.isBlank()) {
                throw Exception(context.getString(R.string.log_lyrics_not_found))
            }

            Logger.lyrics(TAG, "ttml(syllableApi): $ttml")
            return ttml
        } catch (e: Exception) {
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message.toString()))
            return null
        }
    }
}
