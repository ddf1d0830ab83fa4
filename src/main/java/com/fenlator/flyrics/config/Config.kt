package com.fenlator.flyrics.config

/**
 * Fixed settings. Each server base URL defaults to the host the app talks to and can be pointed
 * elsewhere (e.g. the stand-in server in stubs/) with the JVM system property named beside it.
 */
object Config {
    /** Replacements applied in order by LyricsManager's censor; none are defined. */
    val CHAR_MAPPINGS: Map<String, String> = linkedMapOf()

    val APPLE_MUSIC_API_URL: String
        get() = System.getProperty("flyrics.appleMusicApiUrl") ?: "https://amp-api-edge.music.apple.com"

    /** The web player, whose script carries the developer token. */
    val APPLE_MUSIC_WEB_URL: String
        get() = System.getProperty("flyrics.appleMusicWebUrl") ?: "https://music.apple.com"

    val PETITLYRICS_URL: String
        get() = System.getProperty("flyrics.petitlyricsUrl") ?: "https://p1.petitlyrics.com"

    val SPOTIFY_TOKEN_URL: String
        get() = System.getProperty("flyrics.spotifyTokenUrl") ?: "https://open.spotify.com"

    val SPOTIFY_LYRICS_URL: String
        get() = System.getProperty("flyrics.spotifyLyricsUrl") ?: "https://spclient.wg.spotify.com"

    val UPDATE_SERVER_URL: String
        get() = System.getProperty("flyrics.updateServerUrl") ?: "https://updates.example"
}
