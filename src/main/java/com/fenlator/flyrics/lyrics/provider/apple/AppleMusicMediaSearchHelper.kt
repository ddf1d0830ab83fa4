package com.fenlator.flyrics.lyrics.provider.apple

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * Apple Music catalogue search: the songs that may be the playing track. Used by the fetcher to
 * find the song and by the change-source panel to list the choices.
 */
object AppleMusicMediaSearchHelper {
    data class MediaCandidate(
        val id: String,
        val title: String,
        val artist: String,
        val duration: Long, // ms
        val hasLyrics: Boolean,
        val artworkUrl: String
    )

    /**
     * Searches by title and artist. Returns null when the request fails, an empty list when
     * nothing matches.
     */
    fun requestMediaCandidates(
        context: Context,
        mediaData: FloatingWindowService.MediaData,
        searchApiUrl: String,
        authToken: String,
        mediaUserToken: String
    ): List<MediaCandidate>? {
        val url = searchApiUrl.toHttpUrl().newBuilder()
            .addQueryParameter("term", "${mediaData.title} ${mediaData.artist}".trim())
            .addQueryParameter("types", "songs")
            .addQueryParameter("limit", "10")
            .build()
            .toString()

        return AppleMusicLyricsFetcher.fetchCatalog(context, mediaData, url, authToken, mediaUserToken) { responseBodyStr ->
            responseBodyToCandidates(responseBodyStr)
        }
    }

    // results.songs.data[]: id, attributes { name, artistName, durationInMillis, hasLyrics, artwork.url }
    private fun responseBodyToCandidates(responseBodyStr: String): List<MediaCandidate> {
        val songs = JSONObject(responseBodyStr).optJSONObject("results")
            ?.optJSONObject("songs")?.optJSONArray("data") ?: return emptyList()
        return (0 until songs.length()).map { i ->
            val song = songs.getJSONObject(i)
            val attributes = song.getJSONObject("attributes")
            MediaCandidate(
                song.getString("id"),
                attributes.optString("name"),
                attributes.optString("artistName"),
                attributes.optLong("durationInMillis"),
                attributes.optBoolean("hasLyrics"),
                // The artwork URL is a template with {w} and {h} for the size.
                (attributes.optJSONObject("artwork")?.optString("url") ?: "")
                    .replace("{w}", "200").replace("{h}", "200")
            )
        }
    }
}
