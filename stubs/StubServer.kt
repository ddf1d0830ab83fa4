// Stand-in for the servers the app talks to that can't be had here: Apple Music (web token page,
// catalogue search, line and syllable lyrics), Petitlyrics, Spotify (access token, color-lyrics),
// the Flyrics API and the update server. One HTTP server on 127.0.0.1, answering from the songs
// in stubs/songs.json (read relative to the working directory) in the formats the app's parsers
// read. start() points config.Config (JVM system properties) at it; the Flyrics URL is a user
// setting (LyricsConfig.flyricsUrl), so set that to the base URL. Run alone: main [port].
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors

data class StubWord(val text: String, val start: Long, val end: Long)
data class StubLine(val words: List<StubWord>) {
    val text get() = words.joinToString("") { it.text }.trim()
}
data class StubSong(
    val appleId: String, val spotifyId: String, val title: String, val artist: String,
    val album: String, val duration: Long, val lines: List<StubLine>
)
private data class StubData(val songs: List<StubSong>)

object StubServer {
    /** Developer token served by the web player's script; the Apple catalogue routes require it. */
    const val APPLE_TOKEN = "eyJhbGciOiJFUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJzdHVicyJ9.c3R1Yg"
    const val SPOTIFY_SP_DC = "stub-sp-dc"
    const val SPOTIFY_ACCESS_TOKEN = "stub-spotify-access-token"
    const val FLYRICS_TOKEN = "stub-flyrics-token"
    private val PROPERTIES = listOf(
        "flyrics.appleMusicApiUrl", "flyrics.appleMusicWebUrl", "flyrics.petitlyricsUrl",
        "flyrics.spotifyTokenUrl", "flyrics.spotifyLyricsUrl", "flyrics.updateServerUrl"
    )
    private const val PNG_1X1 =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

    /** Version the update route announces (tests may change it). */
    @Volatile var updateVersion = "99.0.0"

    val songs: List<StubSong> by lazy {
        Gson().fromJson(File("stubs/songs.json").readText(), StubData::class.java).songs
    }
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    /** Starts the server (port 0: any free port), points Config at it, returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return baseUrl }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { ex.send(500, "{\"error\":\"${e.message}\"}") }
        }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        PROPERTIES.forEach { System.setProperty(it, baseUrl) }
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        PROPERTIES.forEach { System.clearProperty(it) }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = parseForm(ex.requestURI.rawQuery)
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        // Any storefront code in the path gives the same songs here, whereas Apple's catalogue
        // differs by storefront.
        val apple = Regex("/v1/catalog/[a-z]+/(search|songs/([^/]+)(/syllable-lyrics)?)").matchEntire(path)
        when {
            // Apple Music web player: the page names its script, the script holds the token.
            path == "/" -> ex.send(200, "<html><head><script type=\"module\" crossorigin src=\"/assets/index-stub.js\"></script></head></html>", "text/html")
            path == "/assets/index-stub.js" -> ex.send(200, "const config={token:\"$APPLE_TOKEN\"};", "application/javascript")
            // Every artwork path gets the same 1x1 PNG, whatever size the {w}x{h} template asks
            // for, unlike Apple's artwork server, which scales the image to the requested size.
            path.startsWith("/artwork/") -> ex.sendBytes(200, Base64.getDecoder().decode(PNG_1X1), "image/png")
            apple != null && auth != "Bearer $APPLE_TOKEN" -> ex.send(401, "{\"errors\":[{\"status\":\"401\"}]}")
            apple != null && apple.groupValues[1] == "search" -> {
                val term = (query["term"] ?: "").lowercase()
                // A song is found only when the search term contains its whole title, case aside,
                // whereas Apple's catalogue search also matches partial titles and artist names.
                val found = songs.filter { term.contains(it.title.lowercase()) }.map { appleSong(it) }
                ex.send(200, gson.toJson(if (found.isEmpty()) mapOf("results" to emptyMap<String, Any>())
                else mapOf("results" to mapOf("songs" to mapOf("data" to found)))))
            }
            apple != null -> {
                val song = songs.find { it.appleId == apple.groupValues[2] }
                    ?: return ex.send(404, "{\"errors\":[{\"status\":\"404\"}]}")
                val body = if (apple.groupValues[3].isNotEmpty()) {
                    mapOf("data" to listOf(mapOf("id" to song.appleId, "type" to "syllable-lyrics",
                        "attributes" to mapOf("ttml" to ttml(song, syllable = true)))))
                } else {
                    val lyrics = mapOf("data" to listOf(mapOf("id" to song.appleId, "type" to "lyrics",
                        "attributes" to mapOf("ttml" to ttml(song, syllable = false)))))
                    mapOf("data" to listOf(appleSong(song) + ("relationships" to mapOf("lyrics" to lyrics))))
                }
                ex.send(200, gson.toJson(body))
            }
            path == "/api/GetPetitLyricsData.php" -> {
                val form = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val song = songs.find { s ->
                    s.title.equals(form["key_title"], true) && form["key_artist"].let { it == null || it.equals(s.artist, true) }
                }
                val item = song?.let {
                    "<song><lyricsId>${it.appleId}</lyricsId><title>${esc(it.title)}</title><artist>${esc(it.artist)}</artist>" +
                        "<lyricsType>3</lyricsType><lyricsData>${Base64.getEncoder().encodeToString(petitXml(it).toByteArray())}</lyricsData></song>"
                } ?: ""
                ex.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><songs>$item</songs></response>", "text/xml")
            }
            path == "/get_access_token" -> {
                val cookie = ex.requestHeaders.getFirst("cookie") ?: ""
                if (!cookie.split(";").any { it.trim() == "sp_dc=$SPOTIFY_SP_DC" }) return ex.send(401, "{\"error\":\"bad sp_dc\"}")
                ex.send(200, gson.toJson(mapOf("clientId" to "stub", "accessToken" to SPOTIFY_ACCESS_TOKEN,
                    "accessTokenExpirationTimestampMs" to System.currentTimeMillis() + 3_600_000, "isAnonymous" to false)))
            }
            path.startsWith("/color-lyrics/v2/track/") -> {
                if (!auth.equals("Bearer $SPOTIFY_ACCESS_TOKEN", true)) return ex.send(401, "{\"error\":\"unauthorized\"}")
                val song = songs.find { it.spotifyId == path.split("/")[4] } ?: return ex.send(404, "")
                val lines = song.lines.map { l ->
                    mapOf("startTimeMs" to l.words.first().start, "words" to l.text, "syllables" to emptyList<String>(), "endTimeMs" to 0)
                }
                ex.send(200, gson.toJson(mapOf("lyrics" to mapOf("syncType" to "LINE_SYNCED", "lines" to lines, "language" to "en"))))
            }
            path == "/api/v1/lyrics/search" -> {
                if (auth != "Bearer $FLYRICS_TOKEN") return ex.send(401, "{\"error\":\"unauthorized\"}")
                val req = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
                val title = req.get("title")?.asString ?: ""
                val artist = req.get("artist")?.asString ?: ""
                val song = songs.find { it.title.equals(title, true) && (artist.isBlank() || it.artist.equals(artist, true)) }
                    ?: return ex.send(404, "{\"error\":\"not found\"}")
                val lines = song.lines.mapIndexed { i, l ->
                    mapOf("lineNum" to i + 1, "lineString" to l.text, "agent" to mapOf("id" to "v1", "type" to "person"),
                        "words" to l.words.map { mapOf("startTime" to it.start, "endTime" to it.end, "text" to it.text, "isBackground" to false) })
                }
                ex.send(200, gson.toJson(mapOf("mergedLyrics" to gson.toJson(lines), "usedSyllable" to true, "service" to "Flyrics")))
            }
            path == "/api/apk-info" -> ex.send(200, gson.toJson(mapOf("version" to updateVersion, "url" to "/download/flyrics-$updateVersion.apk")))
            else -> ex.send(404, "")
        }
    }

    // Catalogue search item: id, name, artist, duration, hasLyrics, artwork URL template.
    private fun appleSong(s: StubSong) = mapOf(
        "id" to s.appleId, "type" to "songs",
        "attributes" to mapOf(
            "name" to s.title, "artistName" to s.artist, "albumName" to s.album,
            "durationInMillis" to s.duration, "hasLyrics" to true,
            "artwork" to mapOf("url" to "$baseUrl/artwork/{w}x{h}bb.png", "width" to 1, "height" to 1)
        )
    )

    /** TTML as Apple serves it: timing "Line" (plain text per p) or "Word" (one span per word). */
    private fun ttml(s: StubSong, syllable: Boolean): String {
        val ps = s.lines.joinToString("") { l ->
            val content = if (!syllable) esc(l.text) else l.words.joinToString("") {
                "<span begin=\"${t(it.start)}\" end=\"${t(it.end)}\">${esc(it.text.trim())}</span>" + if (it.text.endsWith(" ")) " " else ""
            }.trim()
            "<p begin=\"${t(l.words.first().start)}\" end=\"${t(l.words.last().end)}\" ttm:agent=\"v1\">$content</p>"
        }
        return "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:itunes=\"http://music.apple.com/lyric-ttml-internal\" " +
            "xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\" itunes:timing=\"${if (syllable) "Word" else "Line"}\" xml:lang=\"${if (s.title.all { it.code < 128 }) "en" else "ja"}\">" +
            "<head><metadata><ttm:agent type=\"person\" xml:id=\"v1\"/></metadata></head>" +
            "<body dur=\"${t(s.duration)}\"><div begin=\"${t(s.lines.first().words.first().start)}\" " +
            "end=\"${t(s.lines.last().words.last().end)}\" itunes:songPart=\"Verse\">$ps</div></body></tt>"
    }

    /** The lyrics XML carried Base64-encoded in Petitlyrics' lyricsData. */
    private fun petitXml(s: StubSong) = "<wsy>" + s.lines.mapIndexed { i, l ->
        "<line><linenum>${i + 1}</linenum><linestring>${esc(l.text)}</linestring>" + l.words.joinToString("") {
            "<word><wordstring>${esc(it.text)}</wordstring><starttime>${it.start}</starttime><endtime>${it.end}</endtime></word>"
        } + "</line>"
    }.joinToString("") + "</wsy>"

    private fun t(ms: Long) = String.format(Locale.ROOT, "%d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000)
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun HttpExchange.send(code: Int, body: String, type: String = "application/json") =
        sendBytes(code, body.toByteArray(), "$type; charset=utf-8")

    private fun HttpExchange.sendBytes(code: Int, bytes: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val url = StubServer.start(args.firstOrNull()?.toInt() ?: 0)
    println("Stand-in server at $url (${StubServer.songs.size} songs). Run the app with:")
    println(listOf("appleMusicApiUrl", "appleMusicWebUrl", "petitlyricsUrl", "spotifyTokenUrl", "spotifyLyricsUrl", "updateServerUrl")
        .joinToString(" ") { "-Dflyrics.$it=$url" })
    println("Flyrics URL setting: $url, tokens: Apple ${StubServer.APPLE_TOKEN}, sp_dc ${StubServer.SPOTIFY_SP_DC}, Flyrics ${StubServer.FLYRICS_TOKEN}")
}
