/*
 * Turns the user's ordered provider list into labelled fetchers and returns
 * LyricsManager.fetchInPriorityOrder's result for them unchanged. Each fetcher is labelled with
 * its ApiType's displayName and wraps one provider call, given only the tokens that provider uses.
 */
package com.fenlator.flyrics.lyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.lyrics.provider.spotify.SpotifyLyricsFetcher

/**
 * 指定されたAPIの順に各Fetcherを用意し、優先順位に従って歌詞を取得する
 */
suspend fun fetchLyricsInPriorityOrder(
    manager: LyricsManager,
    apiTypeList: List<ApiType>,
    context: Context,
    mediaData: FloatingWindowService.MediaData,
    authToken: String,
    mediaUserToken: String,
    forceFetchId: String?,
    flyricsToken: String
): Pair<LyricsManager.FetchResult, List<LyricsManager.FetchResultWithName>> {
    // The order of apiTypeList sets the priority. ApiTypes without a branch are dropped,
    // duplicates add duplicate fetchers, and an empty list yields no fetchers.
    val fetchers = apiTypeList.mapNotNull { apiType ->
        when (apiType) {
            // Apple Music is the only provider that gets authToken, mediaUserToken and
            // forceFetchId, so a forced song id affects no other source.
            ApiType.AppleMusic -> manager.fetcher(ApiType.AppleMusic.displayName) {
                fetchAppleLyrics(
                    context,
                    mediaData,
                    authToken,
                    mediaUserToken,
                    forceFetchId
                )
            }

            // Petitlyrics and Spotify need nothing beyond the context and the track data.
            ApiType.Petitlyrics -> manager.fetcher(ApiType.Petitlyrics.displayName) {
                fetchPetitlyricsLyrics(context, mediaData)
            }

            ApiType.Spotify -> manager.fetcher(ApiType.Spotify.displayName) {
                SpotifyLyricsFetcher.fetchLyricsFromSpotify(context, mediaData)
            }

            // flyricsToken is passed to this fetcher alone.
            ApiType.Flyrics -> manager.fetcher(ApiType.Flyrics.displayName) {
                fetchFlyricsLyrics(context, mediaData, flyricsToken)
            }

            else -> null
        }
    }
    // The fetchers keep the order of apiTypeList.
    return manager.fetchInPriorityOrder(context, fetchers)
}
