package com.fenlator.flyrics.lyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.lyrics.provider.flyrics.FlyricsApiLyricsFetcher

/**
 * Fetch from Flyrics API
 */
fun fetchFlyricsLyrics(
    context: Context,
    mediaData: FloatingWindowService.MediaData,
    flyricsToken: String
): LyricsManager.FetchResult =
    FlyricsApiLyricsFetcher.fetchLyricsFromFlyrics(context, mediaData, flyricsToken)
