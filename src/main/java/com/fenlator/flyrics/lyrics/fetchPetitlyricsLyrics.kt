package com.fenlator.flyrics.lyrics

import android.content.Context
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.lyrics.provider.petitlyrics.PetitlyricsLyricsFetcher

/**
 * Fetch from Petitlyrics
 */
fun fetchPetitlyricsLyrics(
    context: Context,
    mediaData: FloatingWindowService.MediaData
): LyricsManager.FetchResult =
    PetitlyricsLyricsFetcher.fetchLyricsFromPetitlyrics(context, mediaData)
