package com.fenlator.flyrics.lyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicLyricsFetcher

/**
 * Fetch from Apple Music
 */
fun fetchAppleLyrics(
    context: Context,
    mediaData: FloatingWindowService.MediaData,
    authToken: String,
    mediaUserToken: String,
    forceFetchId: String?
): LyricsManager.FetchResult =
    AppleMusicLyricsFetcher.fetchLyricsFromAppleMusic(
        context,
        mediaData,
        authToken,
        mediaUserToken,
        forceFetchId
    )
