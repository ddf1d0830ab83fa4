/*
 * Fetches lyrics API responses over HTTP, with an optional on-disk response cache controlled by
 * the lyrics config. fetchAndCache reads the cache first when allowed. Otherwise it builds the
 * request, logs and notifies, runs it synchronously on the shared client, saves the body and hands
 * it to the caller's parser. Failures go through onFailure, so both paths yield one result type T.
 */
package com.fenlator.flyrics.lyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.NotificationUtils
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.utils.loadApiResponseBody
import com.fenlator.flyrics.utils.saveApiResponseBody
import okhttp3.OkHttpClient
import okhttp3.Request

object ApiFetcherUtils {
    /**
     * One client is shared by every call, so connections can be reused.
     */
    private val client = OkHttpClient()

    fun logging(tag: String, apiTypeDisplayName: String, context: Context, mediaData: FloatingWindowService.MediaData, request: Request) {
        Logger.network(tag, context.getString(R.string.network_request_message, apiTypeDisplayName, request.url.toString()))
        NotificationUtils.showNotificationWithTitleAndMessage(context, context.getString(R.string.notification_network_activity, apiTypeDisplayName), mediaData.title)
    }

    /**
     * 抽象出来的通用方法：先检查缓存（如果启用），否则请求网络并在请求后把结果保存到缓存（如果启用）。
     * parseResponse 接收成功的 responseBody 字符串并返回结果。
     * onFailure 接收 HTTP 状态码或异常，返回错误结果。
     */
    fun <T> fetchAndCache(
        tag: String,
        apiTypeDisplayName: String,
        context: Context,
        url: String,
        mediaData: FloatingWindowService.MediaData,
        directory: String,
        extension: String = "json",
        buildRequest: () -> Request,
        onFailure: (code: Int, exception: Throwable?) -> T,
        parseResponse: (responseBody: String) -> T
    ): T {

        val lyricsConfig = PreferencesManager.getLyricsConfig(context)
        val cacheEnabled = lyricsConfig.enableResponseCache
        val cacheOverwrite = lyricsConfig.overwriteResponseCache

        // Overwrite mode skips the cache read but still saves: with enable off and overwrite on,
        // the request runs and its body is stored.
        val enableResponseCache = cacheEnabled || cacheOverwrite

        // 如果允许缓存且不覆盖缓存，则尝试读取缓存
        if (cacheEnabled && !cacheOverwrite) {
            val cachedText = loadApiResponseBody(context, url, mediaData, directory, extension)
            // A cached body of "404" counts as a miss and triggers a fresh request.
            if (!cachedText.isNullOrEmpty() && cachedText != "404") {
                return parseResponse(cachedText)
            }
        }

        // 无缓存或需要覆盖缓存，发起真实请求
        val request = try {
            buildRequest()
        } catch (e: Exception) {
            // A request that cannot be built reports code -1 with its exception, before any
            // logging or notification.
            return onFailure(-1, e)
        }

        return try {
            logging(tag, apiTypeDisplayName, context, mediaData, request)
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    response.close()
                    // Returns from fetchAndCache itself, and use still closes the response.
                    return onFailure(response.code, null)
                }
                // A missing body becomes an empty string, which is still cached and parsed.
                val body = response.body?.string() ?: ""
                // 写入新结果到缓存（仅当启用缓存或覆盖缓存时）
                if (enableResponseCache) {
                    saveApiResponseBody(context, url, mediaData, body, directory, extension)
                }
                parseResponse(body)
            }
        } catch (e: Exception) {
            // Exceptions from logging, the call or parseResponse all map to code -1.
            onFailure(-1, e)
        }
    }
}
