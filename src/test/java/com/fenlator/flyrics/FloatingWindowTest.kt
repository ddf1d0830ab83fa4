/*
 * Robolectric tests that run FloatingWindowService end to end against StubServer. Each test sets
 * up a media session through TestHost, saves a LyricsConfig, starts the service, finds the
 * floating view, and checks its text, child views, the player commands it sends and the
 * preferences it saves. TestHost.waitFor polls until its condition holds and returns a Boolean
 * that the tests assert. idle moves the main looper's clock forward instead of waiting in real
 * time. Native graphics mode lets text be laid out and measured for real, which the size, scroll
 * and word-position checks rely on.
 */
package com.fenlator.flyrics

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.LogRepository
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.span.SeekSpan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import stubs.StubSong
import java.io.File
import java.time.Duration

/** The floating window run as the system runs it, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatingWindowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val song = StubServer.songs[0]
    /**
     * Kept so tearDown can destroy the service. The close-button test destroys it itself and sets
     * this to null.
     */
    private var service: ServiceController<FloatingWindowService>? = null
    /**
     * Assigned by open(), so reading it in a test before open throws.
     */
    private lateinit var window: View

    @Before
    fun setUp() {
        // These companion fields persist between tests, so each test starts with no lyric lines,
        // no source name and an empty log.
        FloatingWindowService.sharedSongLines = emptyList()
        FloatingWindowService.baseSongLines = emptyList()
        FloatingWindowService.sharedSourceName = ApiType.NoSource.displayName
        LogRepository.clear()
        TestHost.startStandIn(app)
        TestHost.grantAccess(app)
    }

    @After
    fun tearDown() {
        // The service is destroyed before StubServer stops.
        service?.destroy()
        StubServer.stop()
    }

    /**
     * The lambda rewrites the currently saved config, so the default keeps every saved setting.
     * The service is started first, and TestHost.startServices then returns the controller that
     * tearDown uses.
     */
    private fun open(change: (LyricsConfig) -> LyricsConfig = { it }) {
        PreferencesManager.saveLyricsConfig(app, change(PreferencesManager.getLyricsConfig(app)))
        app.startService(Intent(app, FloatingWindowService::class.java))
        service = TestHost.startServices(app)
        window = TestHost.floatingView(app)!!
    }

    /**
     * findViewById is generic, so a wrong type argument only fails, with a ClassCastException,
     * where the result is used.
     */
    private fun <T : View> v(id: Int): T = window.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Every child of the lyrics container is cast to TextView, so any other kind of child makes
     * this throw.
     */
    private fun lineViews() = v<LinearLayout>(R.id.lyricsContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as TextView } }
    private fun lines() = lineViews().map { it.text.toString() }
    private fun StubSong.texts() = lines.map { it.text }
    /**
     * The shadow records which resource the button's drawable was created from; the tests compare
     * that against the play and pause drawables.
     */
    private fun icon() = shadowOf(v<ImageButton>(R.id.playPauseButton).drawable).createdFromResId
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Passes only when the shown lines equal the song's line texts, in the same order. The failure
     * message lists what was shown instead.
     */
    private fun waitForLyrics(s: StubSong = song) {
        val shown = TestHost.waitFor { lines() == s.texts() }
        assertTrue("lyrics of ${s.title}: ${lines()}", shown)
    }

    /**
     * Builds a one-finger event with down and event time both set to now and no meta state. Going
     * through dispatchTouchEvent runs the view's touch listener and its onTouchEvent.
     */
    private fun event(target: View, action: Int, x: Float, y: Float): Boolean =
        target.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * DOWN and UP at the same point with no MOVE between them, so the gesture stays under any drag
     * threshold.
     */
    private fun tap(target: View, x: Float = 1f, y: Float = 1f) {
        event(target, MotionEvent.ACTION_DOWN, x, y)
        event(target, MotionEvent.ACTION_UP, x, y)
    }

    /** Two fingers at (x, y0) and (x, y1). */
    private fun pinch(target: View, action: Int, y0: Float, y1: Float) {
        // Pointer ids 0 and 1, both at x 100, so only the vertical gap between the fingers changes
        // during a pinch.
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = arrayOf(y0, y1).map { y -> MotionEvent.PointerCoords().apply { x = 100f; this.y = y; pressure = 1f; size = 1f } }.toTypedArray()
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * The disabled package plays and reports last, yet the window must keep showing the enabled
     * player's paused song.
     */
    @Test
    fun followsEnabledPlayerAndIgnoresDisabledOne() {
        PreferencesManager.saveDisabledMusicApps(app, listOf("com.spotify.music"))
        val player = TestHost.play(app, song, 7_000)
        TestHost.setPosition(player, 7_000, PlaybackState.STATE_PAUSED)
        // The disabled app plays (which would rank first) and reported last.
        TestHost.play(app, StubServer.songs[1], 3_000, packageName = "com.spotify.music")
        open()

        // 7,000 ms is shown as "0:07", and the 24-second duration becomes a seek bar max of 24,000
        // in milliseconds.
        assertTrue(TestHost.waitFor { text(R.id.titleTextView) == song.title && text(R.id.positionTextView) == "0:07" })
        assertEquals(song.artist, text(R.id.artistTextView))
        assertEquals("0:24", text(R.id.durationTextView))
        val seekBar = v<SeekBar>(R.id.seekBar)
        assertEquals(24_000, seekBar.max)
        assertEquals(7_000, seekBar.progress)
        // While the player is paused, the button shows the play icon.
        assertEquals(R.drawable.baseline_play_arrow_24, icon())

        TestHost.setPosition(player, 9_000)
        assertTrue(TestHost.waitFor { text(R.id.positionTextView) == "0:09" && seekBar.progress == 9_000 })
        // The pause icon expected here shows that the update above left the player playing.
        assertEquals(R.drawable.baseline_pause_24, icon())
        assertEquals(song.title, text(R.id.titleTextView))
    }

    @Test
    fun fetchesInChosenOrderShowsHighlightsScrollsCachesLogsAndNotifies() {
        // In the saved list, ApiType.Petitlyrics comes before ApiType.AppleMusic, so the source
        // line must name the first API. At 80 sp or more, the lines overflow the scroll view, so
        // it has to scroll.
        TestHost.play(app, song, 16_500)
        open { it.copy(apis = listOf(ApiType.Petitlyrics, ApiType.AppleMusic), enableResponseCache = true, textSizeDefault = 80f, textSizeNextLine = 80f, textSizeHighlight = 88f) }

        waitForLyrics()
        assertEquals("Lyrics provided by Petitlyrics", text(R.id.sourceNameTextView))
        // textSize is in pixels, so 88 sp is converted with the same display metrics before
        // comparing.
        val highlightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 88f, app.resources.displayMetrics)
        // At 16,500 ms, only the fourth line is current and drawn at the highlight size.
        val highlighted = listOf(false, false, false, true)
        assertTrue("${lineViews().map { it.textSize }}", TestHost.waitFor(1_000) { lineViews().map { it.textSize == highlightPx } == highlighted })
        val scroll = v<ScrollView>(R.id.lyricsScrollView)
        val current = lineViews()[3]
        val scrolled = TestHost.waitFor(3_000) {
            // Scrolled means the current line's top lies inside the visible band from scrollY to
            // scrollY plus the view's height.
            scroll.scrollY > 0 && current.top >= scroll.scrollY && current.top < scroll.scrollY + scroll.height
        }
        assertTrue("scrolled to the current line: ${scroll.scrollY} ${scroll.height} ${lineViews().map { it.top to it.height }}", scrolled)

        // enableResponseCache stores responses in a folder per API and player package, so this
        // folder must hold at least one file.
        assertTrue(File(app.filesDir, "petitlyrics/${TestHost.PLAYER_PACKAGE}").listFiles().orEmpty().isNotEmpty())
        val requests = LogRepository.getLogs().filter { it.method == Logger.LogMethod.NETWORK }
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(requests.isNotEmpty())
        assertTrue(requests.all { it.message.startsWith("Petitlyrics request: ") })
        // Each network log entry must have exactly one notification, and every notification must
        // carry the same title.
        assertEquals(requests.size, notices.size)
        assertTrue(notices.all { it.extras.getString("android.title") == "Network request: Petitlyrics" })
    }

    @Test
    fun singleLineModeScrollsALineThatOnlyOverflowsWhenHighlighted() {
        // At 2,000 ms the first line is current, and the second line, at 8 sp, fits on one line.
        val player = TestHost.play(app, song, 2_000)
        open { it.copy(singleLineMode = true, textSizeNextLine = 8f, textSizeHighlight = 80f) }
        waitForLyrics()
        idle(300)
        // The next line fits at its small size; highlighted, it is measured again at the large one.
        TestHost.setPosition(player, 9_000)
        // The second line is highlighted once it is drawn larger than the first.
        assertTrue(TestHost.waitFor(2_000) { lineViews()[1].textSize > lineViews()[0].textSize })
        idle(300)
        // It stays on one line, scrolled to the sung words.
        assertEquals(1, lineViews()[1].maxLines)
        assertTrue(lineViews()[1].scrollX > 0)
    }

    /**
     * Each offset step is 25 ms: one minus gives -25, then three plus give 50. The shared lines'
     * word start times move by the same amount.
     */
    @Test
    fun offsetStepsAndBothTogetherReset() {
        TestHost.play(app, song, 2_000)
        open()
        waitForLyrics()
        val minus = v<View>(R.id.offsetMinusButton)
        val plus = v<View>(R.id.offsetPlusButton)
        // Sleeping 40 ms in real time puts more than 30 ms between presses, so two presses in a
        // row never count as pressed together.
        fun press(b: View) { tap(b); Thread.sleep(40); idle(40) }

        press(minus)
        assertEquals("-25 ms", text(R.id.offsetTextView))
        press(plus); press(plus); press(plus)
        assertEquals("50 ms", text(R.id.offsetTextView))
        assertEquals(song.lines[0].words[0].start + 50, FloatingWindowService.sharedSongLines[0].words[0].startTime)

        // Both pressed together: the second press within 30 ms resets instead of stepping, and
        // holding both repeats neither (a slow first press is not "together", so it is tried
        // again).
        for (attempt in 1..5) {
            val start = System.currentTimeMillis()
            event(minus, MotionEvent.ACTION_DOWN, 1f, 1f)
            event(plus, MotionEvent.ACTION_DOWN, 1f, 1f)
            // When both DOWNs arrive within 30 ms the attempt counts; otherwise both buttons are
            // released and, after a 40 ms pause, the attempt is repeated, up to five times.
            if (System.currentTimeMillis() - start < 30) break
            event(minus, MotionEvent.ACTION_UP, 1f, 1f)
            event(plus, MotionEvent.ACTION_UP, 1f, 1f)
            Thread.sleep(40)
        }
        // Holding both buttons for 300 ms of looper time must not step the offset again; the "0
        // ms" check below shows it did not.
        idle(300)
        event(minus, MotionEvent.ACTION_UP, 1f, 1f)
        event(plus, MotionEvent.ACTION_UP, 1f, 1f)
        assertEquals("0 ms", text(R.id.offsetTextView))
        // After the reset, the first word's start time is back to the catalogue value.
        assertEquals(song.lines[0].words[0].start, FloatingWindowService.sharedSongLines[0].words[0].startTime)
    }

    @Test
    fun transportSeekBarAndWordTapReachThePlayer() {
        TestHost.play(app, song, 2_000)
        val calls = TestHost.commands.apply { clear() }
        open()
        waitForLyrics()

        // "pause" is expected because the player is playing when the middle button is clicked.
        listOf(R.id.previousButton, R.id.playPauseButton, R.id.nextButton).forEach { v<View>(it).performClick() }
        idle(100)
        assertEquals(listOf("previous", "pause", "next"), calls)

        calls.clear()
        val seekBar = v<SeekBar>(R.id.seekBar)
        val y = seekBar.height / 2f
        event(seekBar, MotionEvent.ACTION_DOWN, seekBar.width / 4f, y)
        // A drag from a quarter to half of the bar must produce a single seekTo for the whole
        // gesture. The middle of 24 s is 12 s, and the range 9 to 15 s allows for the bar's
        // padding.
        event(seekBar, MotionEvent.ACTION_MOVE, seekBar.width / 2f, y)
        event(seekBar, MotionEvent.ACTION_UP, seekBar.width / 2f, y)
        idle(100)
        assertEquals(1, calls.size)
        val sought = calls.single().removePrefix("seekTo ").toLong()
        assertTrue("seek to the middle: $sought", sought in 9_000L..15_000L)

        // Tap the word "wire" (4100-4800 ms) of the first line.
        calls.clear()
        val line = lineViews()[0]
        val start = line.text.indexOf("wire")
        assertTrue((line.text as Spanned).getSpans(start, start + 1, SeekSpan::class.java).isNotEmpty())
        // x is the middle of the word in view coordinates: the left padding plus the midpoint of
        // the glyph positions at its start and at its end. y lies 2 px below the top of the word's
        // line.
        val x = line.totalPaddingLeft + (line.layout.getPrimaryHorizontal(start) + line.layout.getPrimaryHorizontal(start + 4)) / 2
        val ly = line.totalPaddingTop + line.layout.getLineTop(line.layout.getLineForOffset(start)) + 2f
        tap(line, x, ly)
        idle(100)
        assertTrue("$calls", calls.single().removePrefix("seekTo ").toLong() in 4_100L until 4_800L)
    }

    @Test
    fun focusModeTapDragPinchLongPressAndLeave() {
        TestHost.play(app, song, 2_000)
        open()
        waitForLyrics()
        val overlay = v<View>(R.id.draggableOverlay)
        val params = window.layoutParams as WindowManager.LayoutParams

        // A tap on the window itself enters focus mode: the header and the close button are hidden
        // and the draggable overlay appears.
        tap(window)
        assertEquals(View.GONE, v<View>(R.id.headerArea).visibility)
        assertEquals(View.GONE, v<View>(R.id.closeButton).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.lyricsScrollView).visibility)
        assertEquals(View.VISIBLE, overlay.visibility)

        val (x0, y0) = params.x to params.y
        event(overlay, MotionEvent.ACTION_DOWN, 50f, 50f)
        event(overlay, MotionEvent.ACTION_MOVE, 110f, 90f)
        event(overlay, MotionEvent.ACTION_UP, 110f, 90f)
        // Moving the overlay by (60, 40) moves the window by exactly that many pixels.
        assertEquals(x0 + 60 to y0 + 40, params.x to params.y)

        val height0 = params.height
        event(overlay, MotionEvent.ACTION_DOWN, 100f, 100f)
        // POINTER_DOWN with pointer index 1 in the index bits puts the second finger down at y
        // 200. It then moves to y 400 in 25 px steps, which takes the gap between the fingers from
        // 100 to 300 px.
        pinch(overlay, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f)
        for (y1 in 225..400 step 25) pinch(overlay, MotionEvent.ACTION_MOVE, 100f, y1.toFloat())
        pinch(overlay, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 400f)
        event(overlay, MotionEvent.ACTION_UP, 100f, 100f)
        assertTrue("pinch grew the window: $height0 -> ${params.height}", params.height > height0 * 3 / 2)
        assertEquals(params.height, PreferencesManager.getLyricsConfig(app).focusModeHeight) // mdpi: 1 px = 1 dp
        assertEquals(View.VISIBLE, overlay.visibility) // neither drag nor pinch counts as a tap

        event(overlay, MotionEvent.ACTION_DOWN, 50f, 50f)
        // Holding past the long-press timeout must leave the container background at alpha 0 and
        // the overlay still shown.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        event(overlay, MotionEvent.ACTION_UP, 50f, 50f)
        idle(500)
        assertEquals(0, v<View>(R.id.floatingContainer).background.alpha)
        assertEquals(View.VISIBLE, overlay.visibility)

        // A plain tap on the overlay leaves focus mode.
        tap(overlay, 50f, 50f)
        assertEquals(View.VISIBLE, v<View>(R.id.headerArea).visibility)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun pickingAnotherCandidateRefetchesItsLyrics() {
        val other = StubServer.songs[1]
        // A medley whose metadata names two catalogue songs; the duration picks the first.
        TestHost.play(app, song.copy(title = "${song.title} / ${other.title}"), 2_000)
        open()
        waitForLyrics()
        assertEquals("Lyrics provided by Apple Music", text(R.id.sourceNameTextView))

        // Clicking the source name opens the candidate list. Each list item is found by its text
        // prefix "ID: <id>,".
        v<View>(R.id.sourceNameTextView).performClick()
        val candidates = v<LinearLayout>(R.id.candidateContainer)
        fun item(id: String) = (0 until candidates.childCount).map { candidates.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.candidateTextView).text.startsWith("ID: $id,") }
        assertTrue("candidates listed", TestHost.waitFor { item(song.appleId) != null && item(other.appleId) != null })
        assertEquals(View.VISIBLE, v<View>(R.id.ChangeSourceView).visibility)

        item(other.appleId)!!.performClick()
        v<View>(R.id.closeChangeSourceButton).performClick()
        waitForLyrics(other)
        assertEquals(View.GONE, v<View>(R.id.ChangeSourceView).visibility)
        // The pick stays applied on later updates.
        idle(1_000)
        assertEquals(other.texts(), lines())
    }

    @Test
    fun albumArtBackgroundFollowsTheSetting() {
        val player = TestHost.play(app, song, 2_000)
        // The artwork URI points at StubServer, so the service can fetch it and the container
        // background becomes a BitmapDrawable.
        shadowOf(player).setMetadata(MediaMetadata.Builder(player.metadata)
            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "${StubServer.baseUrl}/artwork/600x600bb.png").build())
        open { it.copy(setBackgroundArtwork = true) }
        val container = v<View>(R.id.floatingContainer)
        assertTrue("album art background", TestHost.waitFor { container.background is BitmapDrawable })

        PreferencesManager.saveLyricsConfig(app, PreferencesManager.getLyricsConfig(app).copy(setBackgroundArtwork = false))
        // The broadcast, limited to this app's package, makes the service apply the config saved
        // just before it.
        app.sendBroadcast(Intent("com.fenlator.flyrics.UPDATE_CONFIG").setPackage(app.packageName))
        assertTrue("plain background", TestHost.waitFor { container.background !is BitmapDrawable })
    }

    @Test
    fun appleMusicTokenRefreshedAtStart() {
        TestHost.play(app, song, 2_000)
        open { it.copy(authToken = "expired", autoUpdateAuthToken = true) }
        // With autoUpdateAuthToken on, the saved token "expired" is replaced by the token
        // StubServer issues.
        assertTrue(TestHost.waitFor { PreferencesManager.getLyricsConfig(app).authToken == StubServer.APPLE_TOKEN })
    }

    @Test
    fun closeButtonStopsTheService() {
        TestHost.play(app, song, 2_000)
        open()
        v<View>(R.id.closeButton).performClick()
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        service!!.destroy() // what the system does for a service that stopped itself
        service = null
        // Only the last status broadcast counts. The default of true means a broadcast without the
        // extra would also fail this check.
        val status = shadowOf(app).broadcastIntents.last { it.action == FloatingWindowService.ACTION_FLOATING_WINDOW_STATUS }
        assertFalse(status.getBooleanExtra(FloatingWindowService.EXTRA_STATUS, true))
        assertEquals(null, TestHost.floatingView(app))
    }
}
