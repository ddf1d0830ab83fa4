/*
 * Exercises LyricsManager and the provider fetchers against StubServer. Each test first writes the
 * server's URL and tokens into the settings, and the server is stopped after each test. Network
 * requests are counted from LogRepository entries with the NETWORK method; setUp clears the log,
 * so counts start at zero in each test. The tests cover the provider priority loop, reuse of a
 * result for the same song, forced ids and superseded requests, the file response cache,
 * start-offset alignment, and each provider against a known and an unknown track. Callback-based
 * fetches are awaited by polling through TestHost.waitFor, which also idles the main looper.
 */
package com.fenlator.flyrics.lyrics

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.session.PlaybackState
import androidx.test.core.app.ApplicationProvider
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.TestHost
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.LogRepository
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicLyricsFetcher
import com.fenlator.flyrics.lyrics.provider.flyrics.FlyricsApiLyricsFetcher
import com.fenlator.flyrics.lyrics.provider.petitlyrics.PetitlyricsLyricsFetcher
import com.fenlator.flyrics.lyrics.provider.spotify.SpotifyLyricsFetcher
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.utils.loadApiResponseBody
import com.fenlator.flyrics.utils.saveApiResponseBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.StubSong
import java.net.URL
import java.util.concurrent.CompletableFuture

/** The rules lyrics fetching rests on: priority, reuse and generations, response cache, offset, providers. */
@RunWith(RobolectricTestRunner::class)
class LyricsFetchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val song = StubServer.songs[0]
    private val unknown = song.copy(appleId = "1799999999", spotifyId = "0Unknown", title = "No Such Song", artist = "Nobody")

    @Before
    fun setUp() {
        LogRepository.clear()
        TestHost.startStandIn(app)
    }

    @After
    fun tearDown() = StubServer.stop()

    /**
     * The media a player would report: position 0, playing, under the TestHost player package
     * unless another package is given.
     */
    private fun media(s: StubSong, pkg: String = TestHost.PLAYER_PACKAGE) = FloatingWindowService.MediaData(
        pkg, s.appleId, s.title, s.artist, s.album, duration = s.duration, position = 0, state = PlaybackState.STATE_PLAYING
    )
    private fun StubSong.texts() = lines.map { it.text }
    private fun requests() = LogRepository.getLogs().count { it.method == Logger.LogMethod.NETWORK }
    private fun config(change: (LyricsConfig) -> LyricsConfig) =
        PreferencesManager.saveLyricsConfig(app, change(PreferencesManager.getLyricsConfig(app)))

    /** Runs [block] off the main thread (it switches to Main for its toast) while the main looper runs. */
    private fun <T> await(block: suspend () -> T): T {
        val result = CompletableFuture<T>()
        // Folding a throw into completeExceptionally makes get() rethrow it here instead of losing
        // it inside the coroutine.
        CoroutineScope(Dispatchers.IO).launch { runCatching { block() }.fold({ result.complete(it) }, { result.completeExceptionally(it) }) }
        // A block still running after waitFor's default 10 s fails the test here rather than
        // hanging in get().
        assertTrue(TestHost.waitFor { result.isDone })
        return result.get()
    }

    /**
     * A one-word line spanning start to start + 500 ms, used both as a fake result and for the
     * offset check.
     */
    private fun line(start: Long) = SongLine(1, "la", listOf(Word(start, start + 500, "la")), agent = Agent("v1", "person"))

    @Test
    fun priorityOrder_syllableWinsAtOnce_elseFirstLineSynced_elseNoSource() {
        val manager = LyricsManager(app)
        val tried = mutableListOf<String>()
        // Each fake source records its name when called, so tried shows how far the loop got.
        fun source(name: String, syllable: Boolean, lines: List<SongLine>) =
            LyricsManager.SourceFetcher(name) { tried += name; LyricsManager.FetchResultWithName(lines, syllable, name) }

        val (won, all) = await { manager.fetchInPriorityOrder(app, listOf(
            source("A", false, listOf(line(1))), source("B", true, emptyList()), source("C", true, listOf(line(3))), source("D", true, listOf(line(4))))) }
        // A's line-synced lines do not stop the loop, and B is syllable-timed but empty. C, the
        // first syllable source with lines, therefore wins and D is never called; all holds the
        // three results tried.
        assertEquals(LyricsManager.FetchResult(listOf(line(3)), true, "C"), won)
        assertEquals(listOf("A", "B", "C"), tried)
        assertEquals(3, all.size)
        // The winner's name is shown as a toast.
        assertEquals("C", ShadowToast.getTextOfLatestToast())

        val (lineSynced, _) = await { manager.fetchInPriorityOrder(app, listOf(
            source("E", false, emptyList()), source("F", false, listOf(line(6))), source("G", false, listOf(line(7))))) }
        // With no syllable source, the first line-synced source with lines wins, F ahead of G.
        assertEquals(LyricsManager.FetchResult(listOf(line(6)), false, "F"), lineSynced)

        val (none, _) = await { manager.fetchInPriorityOrder(app, listOf(source("H", true, emptyList()))) }
        // When no source has lines, the result is empty, not syllable-timed, and named after
        // NoSource, which is also shown as a toast.
        assertEquals(LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName), none)
        assertEquals(ApiType.NoSource.displayName, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameKeyReusesResult_forcedIdRefetches_olderRequestIsDropped() {
        val manager = LyricsManager(app)
        val got = mutableListOf<LyricsManager.FetchResult>()
        // Asks Apple Music only, with the other tokens empty; force is passed as the forced id,
        // and every callback result is collected in got.
        fun fetch(s: StubSong, force: String? = null) = manager.fetchLyricsFromCloud(PreferencesManager.getLyricsConfig(app), media(s),
            listOf(ApiType.AppleMusic), StubServer.APPLE_TOKEN, "", "", "", force) { r, _ -> got += r }
        val (other, third) = StubServer.songs[1] to StubServer.songs[2]
        config { it.copy(enableResponseCache = false) }

        fetch(song)
        assertTrue(TestHost.waitFor { got.size == 1 })
        assertEquals(song.texts(), got[0].songLines.map { it.lineString })
        assertEquals(0L, manager.lyricsStartOffsetMs) // syllable result: nothing to align against
        val before = requests()
        fetch(song)
        assertTrue(TestHost.waitFor { got.size == 2 })
        assertEquals(got[0], got[1])
        // The same song again gives an equal result and no new network log entry.
        assertEquals(before, requests())

        // The media still names the first song, but the forced id makes it fetch the other song
        // and report that song's id as mediaId.
        fetch(song, force = other.appleId)
        assertTrue(TestHost.waitFor { got.size == 3 })
        assertEquals(other.texts(), got[2].songLines.map { it.lineString })
        assertEquals(other.appleId, got[2].mediaId)

        fetch(other)
        fetch(third) // supersedes the request still in flight
        assertTrue(TestHost.waitFor { got.size >= 4 })
        // Waits 1.5 s more on a condition that never holds, which gives a late answer for the
        // superseded song time to arrive; got must stay at four and hold the third song's lines.
        TestHost.waitFor(1_500) { false }
        assertEquals(4, got.size)
        assertEquals(third.texts(), got[3].songLines.map { it.lineString })
    }

    @Test
    fun responseCache_hitWithoutNetwork_overwriteRefetches_disabledWritesNothing_failureReported() {
        val url = "${StubServer.baseUrl}/api/apk-info"
        val md = media(song)
        // The last lambda passes the body through unchanged, so the result is either the raw body
        // or the text the error lambda builds from the HTTP code; dir names the cache folder.
        fun fetch(dir: String, u: String = url) = ApiFetcherUtils.fetchAndCache("Test", "Update", app, u, md, dir, "json",
            { Request.Builder().url(u).build() }, { code, _ -> "failed $code" }) { it }
        // Seeds a cache entry for this URL and media under folder "a".
        saveApiResponseBody(app, url, md, "cached", "a")

        config { it.copy(enableResponseCache = true, overwriteResponseCache = false) }
        // With the cache on and no overwrite, the stored body is returned and no request is made.
        assertEquals("cached", fetch("a"))
        assertEquals(0, requests())

        config { it.copy(enableResponseCache = true, overwriteResponseCache = true) }
        val body = fetch("a")
        assertTrue(body, body.contains("\"version\""))
        assertEquals(1, requests())
        assertEquals(body, loadApiResponseBody(app, url, md, "a"))

        config { it.copy(enableResponseCache = false, overwriteResponseCache = false) }
        // With the cache off, a second request is made and nothing is written under "b".
        assertEquals(body, fetch("b"))
        assertEquals(2, requests())
        assertNull(loadApiResponseBody(app, url, md, "b"))

        // A 404 goes through the error lambda, giving "failed 404".
        assertEquals("failed 404", fetch("b", "${StubServer.baseUrl}/missing"))
    }

    @Test
    fun offsetShiftsWordTimes_andAutoAlignsToAppleMusicLineLyrics() {
        val manager = LyricsManager(app)
        // An offset of -250 moves the word from 1000–1500 to 750–1250 without changing the text or
        // lyricsStartOffsetMs.
        val shifted = manager.applyOffset(listOf(line(1_000)), -250).single()
        assertEquals(listOf(750L to 1_250L), shifted.words.map { it.startTime to it.endTime })
        assertEquals("la", shifted.lineString)
        assertEquals(0L, manager.lyricsStartOffsetMs)

        // Apple Music answers with its line lyrics only (the cached syllable answer is empty), timed
        // 200 ms later than the Petitlyrics syllable lyrics that win.
        val md = media(song)
        val songUrl = "${StubServer.baseUrl}/v1/catalog/jp/songs/${song.appleId}"
        val dir = "apple_music/${md.packageName}"
        // An empty JSON object stored as the syllable answer leaves Apple Music with no syllable
        // lyrics.
        saveApiResponseBody(app, "$songUrl/syllable-lyrics", md, "{}", dir)
        val lineLyrics = (URL("$songUrl?include=lyrics").openConnection().apply {
            setRequestProperty("Authorization", "Bearer ${StubServer.APPLE_TOKEN}")
        }.getInputStream().use { it.readBytes().decodeToString() })
        // Matches begin and end values in their escaped-JSON form, m:ss.mmm, adds 200 ms and
        // writes them back; for example, 0:59.900 gives 59 900 + 200 = 60 100, which is written as
        // 1:00.100.
        val later = Regex("""(begin|end)=\\"(\d+):(\d\d)\.(\d{3})""").replace(lineLyrics) { m ->
            val (attr, min, sec, ms) = m.destructured
            val t = min.toLong() * 60_000 + sec.toLong() * 1_000 + ms.toLong() + 200
            "$attr=\\\"%d:%02d.%03d".format(t / 60_000, t / 1_000 % 60, t % 1_000)
        }
        // Proves the pattern matched, so the stored answer really is later.
        assertTrue(later != lineLyrics)
        // Stored under the same URL, media and apple_music/<package> folder, so Apple Music's
        // answer comes from these cached bodies.
        saveApiResponseBody(app, "$songUrl?include=lyrics", md, later, dir)

        var result: LyricsManager.FetchResult? = null
        manager.fetchLyricsFromCloud(PreferencesManager.getLyricsConfig(app), md, listOf(ApiType.AppleMusic, ApiType.Petitlyrics),
            StubServer.APPLE_TOKEN, "", "", "", null) { r, _ -> result = r }
        assertTrue(TestHost.waitFor { result != null })
        assertEquals(ApiType.Petitlyrics.displayName, result!!.sourceName)
        // The offset of 200 ms is measured from the winning Petitlyrics lines against Apple
        // Music's shifted line lyrics.
        assertEquals(200L, manager.lyricsStartOffsetMs)
    }

    @Test
    fun eachProviderFetchesTheStandInSong_andNothingForAnUnknownTrack() {
        fun found(r: LyricsManager.FetchResult, source: String) {
            assertEquals(source, r.sourceName)
            assertEquals(song.texts(), r.songLines.map { it.lineString.trim() })
            assertEquals(song.lines.map { it.words.first().start }, r.songLines.map { it.lineStart })
        }
        // A miss is exactly the empty, non-syllable NoSource result.
        fun none(r: LyricsManager.FetchResult) = assertEquals(LyricsManager.FetchResult(emptyList(), false, ApiType.NoSource.displayName), r)

        val apple = AppleMusicLyricsFetcher.fetchLyricsFromAppleMusic(app, media(song), StubServer.APPLE_TOKEN, "", null)
        found(apple, ApiType.AppleMusic.displayName)
        assertEquals(song.appleId, apple.mediaId)
        none(AppleMusicLyricsFetcher.fetchLyricsFromAppleMusic(app, media(unknown), StubServer.APPLE_TOKEN, "", null))

        found(PetitlyricsLyricsFetcher.fetchLyricsFromPetitlyrics(app, media(song)), ApiType.Petitlyrics.displayName)
        none(PetitlyricsLyricsFetcher.fetchLyricsFromPetitlyrics(app, media(unknown)))

        // The Spotify app plays it; its session names the track and the cover's https URI.
        val spotify = "com.spotify.music"
        val info = ApplicationInfo().apply { packageName = spotify; nonLocalizedLabel = "Spotify" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = spotify; applicationInfo = info })
        // Rebuilds the app list so that AppConfig knows the Spotify package before fetching.
        AppConfig.updateMusicAppList(app)
        fun onSpotify(s: StubSong) = media(s, spotify).copy(mediaId = "spotify:track:${s.spotifyId}",
            additionalInfo = FloatingWindowService.AdditionalInfo("https://i.scdn.co/image/stub"))
        found(SpotifyLyricsFetcher.fetchLyricsFromSpotify(app, onSpotify(song)), ApiType.Spotify.displayName)
        none(SpotifyLyricsFetcher.fetchLyricsFromSpotify(app, onSpotify(unknown)))

        found(FlyricsApiLyricsFetcher.fetchLyricsFromFlyrics(app, media(song), StubServer.FLYRICS_TOKEN), ApiType.Flyrics.displayName)
        none(FlyricsApiLyricsFetcher.fetchLyricsFromFlyrics(app, media(unknown), StubServer.FLYRICS_TOKEN))
    }
}
