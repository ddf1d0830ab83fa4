/*
 * Fetches lyrics for the track playing in Spotify, using a bearer token obtained with the user's
 * stored sp_dc cookie. fetchLyricsFromSpotify first checks for the cookie, a matching Spotify
 * package and an art URI. getAccessToken then reuses the token cached in PreferencesManager until
 * its expiry, or requests and saves a new one. buildRequestUrl composes the lyrics endpoint from
 * the track id and the encoded art URI, and ApiFetcherUtils.fetchAndCache runs the request and
 * hands the body to SpotifyLyricsExtractor. Missing input or a failed request ends in an empty
 * result tagged NoSource.
 */
package com.fenlator.flyrics.lyrics.provider.spotify

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.config.Config
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.ApiFetcherUtils
import com.fenlator.flyrics.lyrics.LyricsManager

import java.net.URLEncoder

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * 从 Spotify 获取歌词
 */
object SpotifyLyricsFetcher {

    private const val TAG = "SpotifyLyricsFetcher"

    // Spotify 
    fun fetchLyricsFromSpotify(
        context: Context,
        mediaData: FloatingWindowService.MediaData

    ): LyricsManager.FetchResult {

        val spotifyArtHttpsUri = mediaData.additionalInfo?.spotifyArtHttpsUri

        val spotifySpDc = PreferencesManager.getLyricsConfig(context).spotifySpDc
        // All three conditions must hold. Otherwise nothing is requested and the else branch
        // returns an empty NoSource result.
        if (spotifySpDc.isNotBlank() && AppConfig.isMatchingApp(mediaData.packageName, "Spotify") && !spotifyArtHttpsUri.isNullOrBlank()) {
            // The token is resolved before the URL is built, so once the cached expiry has passed,
            // each lyrics call first makes a token request.
            val accessToken = getAccessToken(context, mediaData, spotifySpDc)
            val requestUrl = buildRequestUrl(mediaData, spotifyArtHttpsUri)
            // 构建请求
            val requestBuilder = Request.Builder()
                .header("authorization", "Bearer $accessToken")
                .header("app-platform", "WebPlayer")
                .url(requestUrl)

            // 使用公共请求处理方法
            return ApiFetcherUtils.fetchAndCache(
                tag = TAG,
                apiTypeDisplayName = ApiType.Spotify.displayName,
                context = context,
                url = requestUrl,
                mediaData = mediaData,
                directory = "spotify/" + mediaData.packageName,
                extension = "json",
                buildRequest = { requestBuilder.build() },
                onFailure = { responseCode, e ->
                    if (e != null) {
                        // onFailure gets an exception when the request threw and a response code
                        // otherwise. Both paths log and yield the same empty NoSource result.
                        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
                    } else {
                        Logger.error(TAG, context.getString(R.string.log_lyrics_api_failed, responseCode))
                    }
                    LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
                },
                parseResponse = { responseBodyStr ->
                    val fetchResult = SpotifyLyricsExtractor.apiResponseBodyToSongLines(context, responseBodyStr)
                    if (fetchResult.songLines.isEmpty()) {
                        // An empty parse result is only logged. The extractor's result, including
                        // its source tag, is returned unchanged.
                        Logger.error(TAG, context.getString(R.string.log_lyrics_not_found))
                    }
                    fetchResult
                }
            )
        } else {
            Logger.debug(TAG, context.getString(R.string.log_insufficient_key_info))
            return LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        }

    }

    // ==================== 歌词处理辅助函数 ====================
    private fun decodeJson(jsonString: String): GetAccessTokenResponse {
        // Unlike the extractor's decoder, this one keeps kotlinx's default of rejecting unknown
        // keys, so a token response with extra fields throws during decoding.
        val json = Json {
            prettyPrint =  false
        }
        return json.decodeFromString(jsonString)
    }

    /**
     * Returns the cached token while the current time in milliseconds is below its stored expiry.
     * Otherwise it requests a new token with the sp_dc cookie, persists the whole response and
     * returns its accessToken, or returns null if the request fails.
     */
    private fun getAccessToken(context: Context, mediaData: FloatingWindowService.MediaData, spotifySpDc: String): String? {
        val accessTokenResponse = PreferencesManager.getAccessTokenResponse(context)

        // 检查token是否有效
        if (System.currentTimeMillis() < accessTokenResponse.accessTokenExpirationTimestampMs) {
            return accessTokenResponse.accessToken
        }

        // The token request goes through the same fetchAndCache path as lyrics, with the same
        // directory and json extension.
        val tokenUrl = "${Config.SPOTIFY_TOKEN_URL}/get_access_token?reason=transport&productType=web_player"
        val requestBuilder = Request.Builder()
            .header("cookie", "sp_dc=$spotifySpDc")
            .url(tokenUrl)

        // 使用公共请求处理方法
        return ApiFetcherUtils.fetchAndCache(
            tag = TAG,
            apiTypeDisplayName = ApiType.Spotify.displayName,
            context = context,
            url = tokenUrl,
            mediaData = mediaData,
            directory = "spotify/" + mediaData.packageName,
            extension = "json",
            buildRequest = { requestBuilder.build() },
            onFailure = { responseCode, e ->
                if (e != null) {
                    Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
                } else {
                    Logger.error(TAG, context.getString(R.string.log_lyrics_api_failed, responseCode))
                }
                null
            },
            parseResponse = { responseBodyStr ->
                val tokenResponse = decodeJson(responseBodyStr)
                PreferencesManager.saveAccessTokenResponse(context, tokenResponse)
                tokenResponse.accessToken
            }
        )
    }
    /**
     * substringAfter leaves the media id whole if the prefix is absent. For example,
     * spotify:track:abc gives abc.
     */
    private fun buildRequestUrl(mediaData: FloatingWindowService.MediaData, artHttpUrl: String): String {
        // 截取 Spotify ID
        val spotifyId = mediaData.mediaId.substringAfter("spotify:track:")
        val encodedArtUri = URLEncoder.encode(artHttpUrl, "UTF-8")
        // The result has the form
        // base/color-lyrics/v2/track/id/image/encodedArt?format=json&vocalRemoval=false&market=from_token.
        // toHttpUrl throws if the configured base is not a valid http or https URL.
        return Config.SPOTIFY_LYRICS_URL.toHttpUrl().newBuilder()
            .addEncodedPathSegments("color-lyrics/v2/track/$spotifyId/image/$encodedArtUri")
            .addQueryParameter("format", "json")
            .addQueryParameter("vocalRemoval", "false")
            .addQueryParameter("market", "from_token")
            .build()
            .toString()
    }

    // ==================== 数据类定义 ====================

    // Spotify token
    @Serializable
    data class GetAccessTokenResponse(
        val clientId: String = "",
        val accessToken: String = "",
        val accessTokenExpirationTimestampMs: Long = 0L,
        val isAnonymous: Boolean = false
    ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * The write order here must match the read order in createFromParcel: two strings, a long,
         * then the boolean stored as the int 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(clientId)
            dest.writeString(accessToken)
            dest.writeLong(accessTokenExpirationTimestampMs)
            dest.writeInt(if (isAnonymous) 1 else 0)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which Android's Parcelable machinery
             * looks up by that name.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<GetAccessTokenResponse> {
                // The non-null assertions throw if a null string was read. Any nonzero int reads
                // back as isAnonymous true.
                override fun createFromParcel(parcel: Parcel) = GetAccessTokenResponse(
                    clientId = parcel.readString()!!,
                    accessToken = parcel.readString()!!,
                    accessTokenExpirationTimestampMs = parcel.readLong(),
                    isAnonymous = parcel.readInt() != 0
                )
                override fun newArray(size: Int) = arrayOfNulls<GetAccessTokenResponse>(size)
            }
        }
    }


}
