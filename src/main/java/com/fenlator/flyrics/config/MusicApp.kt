package com.fenlator.flyrics.config

data class MusicApp(val appName: String, val packageName: String)

/** The lyrics providers the fetch dispatcher can fetch from; the options of the API priority setting. */
val availableApis: List<ApiType> = listOf(ApiType.AppleMusic, ApiType.Petitlyrics, ApiType.Spotify, ApiType.Flyrics)
