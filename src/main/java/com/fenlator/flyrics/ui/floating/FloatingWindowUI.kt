/*
 * Builds and drives an overlay window that shows the current track's title, artist, lyrics,
 * playback position and transport buttons on top of other apps. initialize inflates the layout,
 * caches the views, wires the buttons to the FloatingWindowUIListener and adds the view to the
 * WindowManager, so it must run before any update or toggle method touches the lateinit views.
 * Media commands and seek-bar drags go to the most recently chosen MediaController. Focus mode
 * hides the controls and switches dragging to an overlay. Background artwork is prepared in
 * coroutines on the main dispatcher, and each request takes a fresh value of a shared generation
 * counter.
 */
package com.fenlator.flyrics.ui.floating

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat

import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.MediaNotificationListenerService
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.Config
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicMediaSearchHelper
import com.fenlator.flyrics.ui.lyrics.LyricsViewHelper
import com.fenlator.flyrics.ui.theme.FloatingWindowTouchListener
import com.fenlator.flyrics.utils.Utils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the view references and per-window state. Callbacks go out through listener, and
 * onConfigUpdated is exposed so helpers given this instance can report config changes.
 */
class FloatingWindowUI(
    internal val context: Context,
    internal val windowManager: WindowManager,
    private val listener: FloatingWindowUIListener,
    private val config: LyricsConfig,
    internal val onConfigUpdated: (LyricsConfig) -> Unit,
) {
    companion object {
        private const val TAG: String = "FloatingWindowUI"
        /**
         * Both limits are 5000 ms, that is 5 seconds each.
         */
        internal const val ALBUM_ART_CONNECT_TIMEOUT_MS = 5000
        internal const val ALBUM_ART_READ_TIMEOUT_MS = 5000
    }

    /**
     * Created after addView so it can move the window through the same LayoutParams object. It is
     * detached in focus mode and reattached when focus mode ends.
     */
    private lateinit var touchListener: FloatingWindowTouchListener
    private lateinit var draggableOverlay: View
    private var changeSourceView: View? = null
    lateinit var changeSourceHelper: ChangeSourceViewHelper
    private lateinit var sourceNameTextView: TextView

    private lateinit var previousButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var nextButton: ImageButton

    private lateinit var closeButton: ImageButton

    private lateinit var headerArea: LinearLayout

    /**
     * Starts as the NoSource display name, which updateSourceName shows without the "provided by"
     * wrapper.
     */
    private var currentSourceName: String = ApiType.NoSource.displayName

    private lateinit var positionTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var seekBar: SeekBar

    private lateinit var offsetTextView: TextView
    private lateinit var offsetMinusButton: Button
    private lateinit var offsetPlusButton: Button

    lateinit var lyricsScrollView: ScrollView

    /**
     * True only between the start and end of a user drag on the seek bar.
     */
    var isSeeking = false

    var focusMode = false

    /**
     * Captured in initialize so toggleFocusMode can restore the scroll view's top padding after
     * focus mode set it to zero.
     */
    private var lyricsScrollViewPaddingTop: Int = 0

    /**
     * Null until updatePrioritizedController finds at least one active session. While it is null,
     * sendMediaCommand does nothing at all, not even change the icon.
     */
    var lastPrioritizedController: MediaController? = null

    // ----------------------------------------------------------------
    // MediaController
    // ----------------------------------------------------------------

    fun sendMediaCommand(command: MediaCommand) {
        // The icon changes before the command is sent. The command then goes to the controller
        // captured here, before the refresh, so the refreshed controller is only used from the
        // next call on.
        lastPrioritizedController?.let { controller ->
            updatePlayPauseButton(command)

            updatePrioritizedController()

            when (command) {
                MediaCommand.PLAY -> {
                    controller.transportControls.play()
                }
                MediaCommand.PAUSE -> {
                    controller.transportControls.pause()
                }
                MediaCommand.STOP -> {
                    controller.transportControls.stop()
                }
                MediaCommand.PREVIOUS -> {
                    controller.transportControls.skipToPrevious()
                }
                MediaCommand.NEXT -> {
                    controller.transportControls.skipToNext()
                }
            }
        }
    }

    /**
     * Asks MediaSessionManager for the active sessions visible to MediaNotificationListenerService
     * and lets that service choose one. getActiveSessions throws a SecurityException when
     * notification-listener access is not granted, and that exception is caught and logged here.
     */
    fun updatePrioritizedController() {
        try {
            val mediaSessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val componentName = ComponentName(context, MediaNotificationListenerService::class.java)
            val activeSessions = mediaSessionManager.getActiveSessions(componentName)
            // An empty session list leaves the previous controller in place instead of clearing
            // it.
            if (activeSessions.isNotEmpty()) {
                lastPrioritizedController = MediaNotificationListenerService.getPrioritizedController(activeSessions)
            }
        } catch (e: Exception) {
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
        }
    }

    /**
     * Changes only the icon, and only optimistically. PLAY shows the pause icon, PAUSE and STOP
     * show the play icon, and PREVIOUS and NEXT leave it unchanged.
     */
    fun updatePlayPauseButton(command: MediaCommand) {
        when(command) {
            MediaCommand.PLAY -> playPauseButton.setImageResource(R.drawable.baseline_pause_24)
            MediaCommand.PAUSE -> playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24)
            MediaCommand.STOP -> playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24)
            else -> Unit
        }
    }

    private lateinit var titleTextView: TextView
    private lateinit var artistTextView: TextView

    /**
     * Set by updateMediaData. The source-name click does nothing while this is still null.
     */
    private var currentMediaData: FloatingWindowService.MediaData? = null


    /**
     * Reads the LayoutParams that addView attached in initialize, so it must not be called before
     * initialize.
     */
    fun updateKeepScreenOnFlag(addFlag: Boolean) {
        val params = floatingView.layoutParams as WindowManager.LayoutParams

        params.flags = getNewFlags(params.flags, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, addFlag)
        windowManager.updateViewLayout(floatingView, params)
    }

    /**
     * Sets or clears one bit mask. For example, flags 0b1000 with flag 0b0001 gives 0b1001 when
     * adding, and 0b1001 with the same flag gives 0b1000 when removing.
     */
    private fun getNewFlags(flags: Int, flag: Int, addFlag: Boolean): Int {
        return if (addFlag) {
            flags or flag
        } else {
            flags and flag.inv()
        }
    }

    // ----------------------------------------------------------------
    // Initialize WindowManager
    // ----------------------------------------------------------------

    private val OFFSET_REPEAT_DELAY = 100L  // 100ms:このミリ秒ごとにクリックを実行
    private val SIMULTANEOUS_PRESS_THRESHOLD = 30L  // 30ms以内の同時押し
    /**
     * Press times in epoch milliseconds. The zero defaults are far in the past, so the very first
     * press never counts as simultaneous.
     */
    private var lastMinusPressTime: Long = 0
    private var lastPlusPressTime: Long = 0
    /**
     * Runs on the main looper, so repeated offset steps run on the UI thread alongside the touch
     * events that start and stop them.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var offsetMinusLongPressRunnable: Runnable? = null
    private var offsetPlusLongPressRunnable: Runnable? = null
    /**
     * Created in initialize with a ScaleListener bound to this instance.
     */
    internal lateinit var scaleGestureDetector: ScaleGestureDetector

    /**
     * Until this is called, lyricsViewHelper stays null and seek-bar drags do not move the lyrics.
     */
    fun initializeLyricsViewHelper(receivedLyricsViewHelper: LyricsViewHelper) {
        this.lyricsViewHelper = receivedLyricsViewHelper
    }

    /**
     * Must be called once, before any other method that reads the lateinit views or
     * floatingView.layoutParams.
     */
    fun initialize() {
        // Inflated with a null parent because the WindowManager, not a view group, hosts it.
        this.floatingView = LayoutInflater.from(context).inflate(R.layout.floating_layout, null)
        this.floatingViewPadding =
            intArrayOf(
                floatingView.paddingLeft,
                floatingView.paddingTop,
                floatingView.paddingRight,
                floatingView.paddingBottom,
            )

        // These paddings, like the outer ones above, are stored so that leaving focus mode can
        // restore the layout values after focus mode zeroes them.
        val rootLinear = floatingView.findViewById<LinearLayout>(R.id.rootLinear)
        this.rootLinearPadding =
            intArrayOf(
                rootLinear.paddingLeft,
                rootLinear.paddingTop,
                rootLinear.paddingRight,
                rootLinear.paddingBottom,
            )

        // -----------------------------------------------
        // +-- -- -- -- -- -- -- -- -- -- -- -- -- -- --  +
        // |                TextViews                    |
        // +-- -- -- -- -- -- -- -- -- -- -- -- -- -- --  +
        // -----------------------------------------------

        // --- Xボタン ---
        this.closeButton = floatingView.findViewById(R.id.closeButton)
        this.headerArea = floatingView.findViewById(R.id.headerArea)

        // --- TextView ---

        this.titleTextView = floatingView.findViewById(R.id.titleTextView)
        this.artistTextView = floatingView.findViewById(R.id.artistTextView)

        this.sourceNameTextView = floatingView.findViewById(R.id.sourceNameTextView)

        this.positionTextView = floatingView.findViewById(R.id.positionTextView)
        this.durationTextView = floatingView.findViewById(R.id.durationTextView)

        this.lyricsScrollView = floatingView.findViewById(R.id.lyricsScrollView)
        this.lyricsContainer = floatingView.findViewById(R.id.lyricsContainer)

        // --- Offset Controls ---
        this.offsetMinusButton = floatingView.findViewById(R.id.offsetMinusButton)
        this.offsetPlusButton = floatingView.findViewById(R.id.offsetPlusButton)
        this.offsetTextView = floatingView.findViewById(R.id.offsetTextView)

        // Previous, PlayPause, Next ボタンView取得
        this.previousButton = floatingView.findViewById(R.id.previousButton)
        this.playPauseButton = floatingView.findViewById(R.id.playPauseButton)
        this.nextButton = floatingView.findViewById(R.id.nextButton)

        this.lyricsScrollViewPaddingTop = lyricsScrollView.paddingTop

        // The XML height of the lyrics area, restored when focus mode ends.
        this.normalModeHeight = lyricsScrollView.layoutParams.height

        // -----------------------------------------------
        // +-- -- -- -- -- -- -- -- -- -- -- -- -- -- --  +
        // |                Listeners                    |
        // +-- -- -- -- -- -- -- -- -- -- -- -- -- -- --  +
        // -----------------------------------------------

        this.closeButton.setOnClickListener {
            listener.onCloseButtonClicked()
        }

        this.offsetMinusButton.setOnClickListener {
            listener.onOffsetMinusClicked()
        }

        this.offsetPlusButton.setOnClickListener {
            listener.onOffsetPlusClicked()
        }

        this.previousButton.setOnClickListener {
            listener.onPreviousButtonClicked()
        }

        this.playPauseButton.setOnClickListener {
            listener.onPlayPauseButtonClicked()
        }

        this.nextButton.setOnClickListener {
            listener.onNextButtonClicked()
        }

        // SRC_ATOP keeps the icon's shape and paints its opaque pixels white.
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP)

        // シークバーの初期化
        seekBar = floatingView.findViewById(R.id.seekBar)

        // The tint is added to the drawable's colors rather than replacing them.
        val seekBarColor = Color.DarkGray
        seekBar.progressDrawable.setTint(seekBarColor.toArgb())
        seekBar.progressDrawable.setTintMode(PorterDuff.Mode.ADD)

        seekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // Only user drags update the lyrics here, so programmatic progress changes from
                // updateSeekBar do not trigger a second lyrics update.
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    if (fromUser && lyricsViewHelper != null) {
                        try {
                            // 歌詞をSeekBarで更新
                            lyricsViewHelper!!.updateLyricsUI(progress.toLong())
                            lyricsViewHelper!!.updateLyricsPositionY(progress.toLong())
                        } catch (e: Exception) {
                            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
                        }
                    }
                }

                // Setting isSeeking marks the drag so other code can tell a user seek is under
                // way.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    isSeeking = true
                }

                // The playback seek happens only when the finger lifts. While dragging, only the
                // lyrics preview moves.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    isSeeking = false

                    // 音楽再生位置を更新
                    seekBar?.let { sb ->
                        val newPosition = sb.progress

                        // MediaControllerを使って位置をシーク
                        val controller = lastPrioritizedController

                        // The controller may be null here, and it is passed on as it is.
                        MediaNotificationListenerService.seekTo(
                            controller,
                            newPosition.toLong(),
                        )
                    }
                }
            },
        )

        // The window spans the screen width, wraps its content in height and starts 100 dp from
        // the top. FLAG_NOT_FOCUSABLE leaves key input with the app below.
        val params =
            WindowManager
                .LayoutParams(
                    Utils.getScreenWidth(context) - Utils.dpToPx(context, 0),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT,
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    x = Utils.dpToPx(context, 0)
                    y = Utils.dpToPx(context, 100) // Initial position(Y coordinate)
                    // The keep-screen-on bit starts from the saved config. updateKeepScreenOnFlag
                    // changes it later.
                    flags =
                        getNewFlags(
                            this.flags,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            config.flagKeepScreenOn,
                        )
                }

        // The overlay is shown only in focus mode, where it takes over dragging from the root
        // view's listener.
        this.draggableOverlay = floatingView.findViewById(R.id.draggableOverlay)
        val changeSourceFrame = floatingView.findViewById<FrameLayout>(R.id.ChangeSourceView)
        this.changeSourceView = changeSourceFrame
        val onMediaIdSelected: (AppleMusicMediaSearchHelper.MediaCandidate) -> Unit = { candidate ->
            Logger.debug(TAG, candidate.toString())
        }
        // The selection callback passed to the helper only writes the chosen candidate to the
        // debug log.
        this.changeSourceHelper = ChangeSourceViewHelper(context, changeSourceFrame!!, onMediaIdSelected)

        // sourceNameTextViewのクリックリスナーを登録
        sourceNameTextView.setOnClickListener {
            // The panel opens only after updateMediaData has supplied track data, and it uses the
            // window's current height.
            val mediaData = currentMediaData
            if (mediaData != null) {
                changeSourceHelper.show(
                    height = floatingView.height,
                    sourceName = currentSourceName,
                    mediaData = mediaData,
                    searchApiUrl = "${Config.APPLE_MUSIC_API_URL}/v1/catalog/jp/search",
                    authToken = config.authToken,
                    mediaUserToken = config.mediaUserToken,
                )
            }
        }

        scaleGestureDetector = PinchScaleGestureDetector(
            context,
            ScaleListener(this)
        )

        // スクロール可能なエリア以外のタッチイベントを draggableOverlay で処理
        draggableOverlay.setOnTouchListener(DraggableOverlayTouchListener(this))

        // After this call floatingView.layoutParams is this same params object, which later casts
        // rely on.
        windowManager.addView(floatingView, params)

        // OnTouchListenerを使ってドラッグを検知する
        this.touchListener = FloatingWindowTouchListener(params, windowManager, floatingView, this)

        // In normal mode the whole window is draggable through this listener.
        floatingView.setOnTouchListener(touchListener)

        // --- Offset Button 長押し自動リピート用セットアップ ---
        setupOffsetButtonHandlers()
    }

    /**
     * Gives each offset button a press-and-hold repeat and a two-button reset. Both runnables are
     * created together, so after this call neither is null.
     */
    private fun setupOffsetButtonHandlers() {
        // 長押し時に繰り返しタスク
        offsetMinusLongPressRunnable = object : Runnable {
            // Steps once and then queues itself again, so the repeat continues until
            // removeCallbacks drops it on release.
            override fun run() {
                listener.onOffsetMinusClicked()
                longPressHandler.postDelayed(this, OFFSET_REPEAT_DELAY) // 100msごとにリピート
            }
        }
        offsetPlusLongPressRunnable = object : Runnable {
            override fun run() {
                listener.onOffsetPlusClicked()
                longPressHandler.postDelayed(this, OFFSET_REPEAT_DELAY) // 100msごとにリピート
            }
        }

        // offsetMinusButton
        offsetMinusButton.setOnTouchListener { _, event ->
            when (event.action) {
                // A press steps the offset once at once, and repeats start 100 ms later. Holding
                // for 350 ms therefore gives the step at 0 ms plus repeats near 100, 200 and 300
                // ms.
                MotionEvent.ACTION_DOWN -> {
                    lastMinusPressTime = System.currentTimeMillis()

                    // 直前にplusを押していて、その2つの差が30ms以内ならオフセットリセット
                    if (System.currentTimeMillis() - lastPlusPressTime < SIMULTANEOUS_PRESS_THRESHOLD) {
                        // For example, plus pressed at t=1000 and minus at t=1020 gives a gap of
                        // 20, which is under 30, so the offset is reset. The plus press had
                        // already applied its single step at t=1000.
                        listener.onOffsetResetClicked()
                        // On reset, this press neither applies a step nor starts a repeat, and the
                        // other button's repeat stops.
                        longPressHandler.removeCallbacks(offsetPlusLongPressRunnable!!)
                        return@setOnTouchListener true
                    }

                    // 長押し開始：まず1回実行してから、リピートタスクも開始
                    listener.onOffsetMinusClicked()
                    longPressHandler.postDelayed(offsetMinusLongPressRunnable!!, OFFSET_REPEAT_DELAY)
                    true
                }
                // Cancel is treated like release, so a gesture taken over by a parent still stops
                // the repeat.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // リピート停止
                    longPressHandler.removeCallbacks(offsetMinusLongPressRunnable!!)
                    true
                }
                else -> false
            }
        }

        // offsetPlusButton
        offsetPlusButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastPlusPressTime = System.currentTimeMillis()

                    // 直前にminusを押していて、その2つの差が30ms以内ならオフセットリセット
                    if (System.currentTimeMillis() - lastMinusPressTime < SIMULTANEOUS_PRESS_THRESHOLD) {
                        // This mirrors the minus handler: the reset stops minus's repeat and
                        // returns before any plus step is applied or queued.
                        listener.onOffsetResetClicked()
                        longPressHandler.removeCallbacks(offsetMinusLongPressRunnable!!)
                        return@setOnTouchListener true
                    }

                    // 長押し開始：まず1回実行してから、リピートタスクも開始
                    listener.onOffsetPlusClicked()
                    longPressHandler.postDelayed(offsetPlusLongPressRunnable!!, OFFSET_REPEAT_DELAY)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // リピート停止
                    longPressHandler.removeCallbacks(offsetPlusLongPressRunnable!!)
                    true
                }
                else -> false
            }
        }
    }

    // ----------------------------------------------------------------
    // Updating UI for WindowManager
    // ----------------------------------------------------------------

    // --- メディア情報更新 ---
    fun updateMediaData(mediaData: FloatingWindowService.MediaData) {
        // The stored data is what the source-name click passes to the change-source panel.
        this.currentMediaData = mediaData
        titleTextView.text = mediaData.title
        artistTextView.text = mediaData.artist
    }

    /**
     * The stored name is what the change-source panel receives as the current source.
     */
    fun updateSourceName(sourceName: String) {
        this.currentSourceName = sourceName
        if (sourceName == ApiType.NoSource.displayName) {
            sourceNameTextView.text = currentSourceName
        } else {
            sourceNameTextView.text = context.getString(R.string.log_lyrics_provided_by, currentSourceName)
        }
    }

    /**
     * Displays the value exactly as given, formatted through a string resource.
     */
    fun updateOffsetText(offsetMs: Long) {
        offsetTextView.text = context.getString(R.string.log_offset_in_milliseconds, offsetMs)
    }

    /**
     * Increasing the generation makes any job's captured value differ from the current counter.
     * Cancelling the scope stops running jobs, and later launches on it do not run.
     */
    fun destroy() {
        backgroundRequestGeneration += 1
        backgroundJob?.cancel()
        backgroundScope.cancel()
        // Guards against destroy being called when initialize never added the view.
        if (::floatingView.isInitialized) {
            windowManager.removeView(floatingView)
        }

        // The two runnables are created together, so either both are set and both are removed, or
        // neither is set (initialize never ran) and the method returns here.
        longPressHandler.removeCallbacks(offsetMinusLongPressRunnable ?: return)
        longPressHandler.removeCallbacks(offsetPlusLongPressRunnable ?: return)
    }

    /**
     * Sets the bar's range to the track length in ms and clamps the position into it. For example,
     * a total of 180000 with a current of 200000 gives progress 180000, and a negative current
     * gives 0.
     */
    fun updateSeekBar(
        currentMs: Long,
        totalDurationMs: Long,
    ) {
        if (totalDurationMs > 0) {
            seekBar.max = totalDurationMs.toInt()
            seekBar.progress =
                currentMs.toInt().coerceIn(
                    0,
                    seekBar.max,
                )
        } else {
            // An unknown or zero duration shows an empty bar on a placeholder 0–100 range.
            seekBar.max = 100
            seekBar.progress = 0
        }
    }

    /**
     * Both values go through Utils.formatMs. The duration is shown even when it is zero.
     */
    fun updatePositionText(
        currentMs: Long,
        totalDurationMs: Long,
    ) {
        positionTextView.text = Utils.formatMs(currentMs)
        durationTextView.text = Utils.formatMs(totalDurationMs)
    }

    // --- フォーカスモードの切替 ---

    lateinit var lyricsContainer: LinearLayout
    /**
     * Set once in initialize. It is zero until then.
     */
    private var normalModeHeight: Int = 0
    /**
     * The window size when focus mode was entered, used as the base for pinch resizing.
     */
    internal var focusBaseWidth = 0
    internal var focusBaseHeight = 0

    lateinit var floatingView: View
    /**
     * Padding captured in initialize. Focus mode replaces it with 5, 5, 5, 0 and restores these
     * values on exit.
     */
    private var floatingViewPadding: IntArray = intArrayOf(0, 0, 0, 0)

    private var rootLinearPadding: IntArray = intArrayOf(0, 0, 0, 0)

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Nullable and injected separately, so seek-bar previews work only after
     * initializeLyricsViewHelper.
     */
    private var lyricsViewHelper: LyricsViewHelper? = null

    internal var isPinchInProgress = false

    /**
     * The SupervisorJob keeps one failed background job from cancelling the scope. Main.immediate
     * runs jobs on the UI thread, where they can touch views directly.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The latest background job. The focus-toggle path skips while it is active, and
     * updateBackground cancels it.
     */
    private var backgroundJob: Job? = null

    /**
     * Increased by each background request and by destroy. A captured value equals the current one
     * only while no later request or destroy has happened.
     */
    internal var backgroundRequestGeneration = 0L

    /**
     * Keeps the unprocessed album art so a focus toggle can rebuild the background without
     * fetching the image again.
     */
    internal var lastAlbumArtBitmap: Bitmap? = null

    /**
     * Used with focusMode to decide whether the artwork background is drawn opaque or fully
     * transparent.
     */
    internal var isFloatingContainerVisible = true

    /**
     * Calling with no argument flips the mode. Both branches read views cached by initialize, so
     * the method must run after it.
     */
    fun toggleFocusMode(enable: Boolean = !focusMode) {
        focusMode = enable

        if (focusMode) {
            headerArea.visibility = View.GONE
            closeButton.visibility = View.GONE
            offsetMinusButton.visibility = View.GONE
            offsetPlusButton.visibility = View.GONE
            offsetTextView.visibility = View.GONE
            previousButton.visibility = View.GONE
            playPauseButton.visibility = View.GONE
            nextButton.visibility = View.GONE

            // The height is read fresh from saved preferences rather than from the constructor's
            // config, so a changed focus height is picked up on each entry.
            val currentConfig = PreferencesManager.getLyricsConfig(context)

            // --- lyricsScrollViewに直接パディングを適用 /
            lyricsScrollView.layoutParams.height = Utils.dpToPx(context, currentConfig.focusModeHeight)
            // Zeroing the paddings of the scroll view, container, root and outer view gives the
            // lyrics the whole resizable window.
            lyricsScrollView.setPadding(0, 0, 0, 0)

            lyricsContainer.setPadding(0, 0, 0, 0)

            // The height was changed through layoutParams directly, which only takes effect after
            // a new layout pass.
            lyricsScrollView.requestLayout()

            floatingView.findViewById<LinearLayout>(R.id.rootLinear)
                .setPadding(
                    0,
                    0,
                    0,
                    0,
                )

            // --- ユーザーがリサイズ可能な状態に設定 /
            val params = floatingView.layoutParams as WindowManager.LayoutParams

            // The window gets a fixed height so it can be resized. Normal mode returns it to
            // WRAP_CONTENT.
            params.height =
                Utils.dpToPx(context, currentConfig.focusModeHeight)

            // These padding values are raw pixels, not converted from dp.
            floatingView.setPadding(5, 5, 5, 0)
            windowManager.updateViewLayout(floatingView, params)

            // Dragging moves from the root view to the overlay. Removing the root listener stops
            // both from handling the same gesture.
            draggableOverlay.visibility = View.VISIBLE
            floatingView.setOnTouchListener(null)

            // Records the new size as the pinch baseline. The scale factors and axis below go back
            // to neutral so each focus session starts scaling from 1.0.
            focusBaseWidth = params.width
            focusBaseHeight = params.height

            currentScaleFactorW = 1.0f
            currentScaleFactorH = 1.0f
            dominantAxis = DominantAxis.NONE
        } else {
            headerArea.visibility = View.VISIBLE
            closeButton.visibility = View.VISIBLE
            offsetMinusButton.visibility = View.VISIBLE
            offsetPlusButton.visibility = View.VISIBLE
            offsetTextView.visibility = View.VISIBLE
            previousButton.visibility = View.VISIBLE
            playPauseButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE

            // --- lyricsScrollViewにパディングを復元 /
            lyricsScrollView.layoutParams.height = normalModeHeight
            // Restores only the top padding captured in initialize. The other sides are set to
            // zero.
            lyricsScrollView.setPadding(
                0,
                lyricsScrollViewPaddingTop,
                0,
                0,
            )

            // The container is left with zero padding in both modes.
            lyricsContainer.setPadding(0, 0, 0, 0)

            lyricsScrollView.requestLayout()

            floatingView.findViewById<LinearLayout>(R.id.rootLinear)
                .setPadding(
                    rootLinearPadding[0],
                    rootLinearPadding[1],
                    rootLinearPadding[2],
                    rootLinearPadding[3],
                )

            val params = floatingView.layoutParams as WindowManager.LayoutParams

            // --- リサイズ不可能な状態に戻す /
            params.height = WindowManager.LayoutParams.WRAP_CONTENT

            // Restores the padding that initialize read from the inflated layout.
            floatingView.setPadding(
                floatingViewPadding[0],
                floatingViewPadding[1],
                floatingViewPadding[2],
                floatingViewPadding[3],
            )
            windowManager.updateViewLayout(floatingView, params)

            // Hiding the overlay and reattaching touchListener make the whole window draggable
            // again.
            draggableOverlay.visibility = View.GONE
            floatingView.setOnTouchListener(touchListener)
        }
    }

    // PinchScaleGestureDetector 用。軸ロックロジックを適用してサイズを更新。
    internal var currentScaleFactorW = 1.0f

    /**
     * Width and height scale separately, and dominantAxis records which one a pinch has locked to.
     */
    internal var currentScaleFactorH = 1.0f

    /**
     * NONE is the neutral state that entering focus mode resets to.
     */
    internal enum class DominantAxis {
        NONE,
        HORIZONTAL,
        VERTICAL,
    }

    internal var dominantAxis = DominantAxis.NONE

    /**
     * Commands that sendMediaCommand maps one by one onto transport controls.
     */
    enum class MediaCommand {
        PLAY,
        PAUSE,
        STOP,
        PREVIOUS,
        NEXT,
    }

    /**
     * Rebuilds the background from the cached artwork after a mode change without downloading it
     * again.
     */
    fun updateBackgroundByFocusToggle() {
        val floatingContainer = floatingView.findViewById<FrameLayout>(R.id.floatingContainer)
        // Posting waits until the container has been laid out, so its width and height are real
        // sizes.
        floatingContainer.post {
            // An active job, such as a full updateBackground, takes precedence, and this request
            // is dropped rather than cancelling it.
            if (backgroundJob?.isActive == true) {
                return@post
            }

            val cachedBitmap = lastAlbumArtBitmap
            val width = floatingContainer.width
            val height = floatingContainer.height

            // With no cached art, or a container not yet measured, the plain rounded background is
            // used instead.
            if (cachedBitmap == null || width <= 0 || height <= 0) {
                floatingContainer.setBackgroundResource(R.drawable.rounded_bg)
                return@post
            }

            // The new generation value is captured and passed to the job alongside a snapshot of
            // the bitmap and size.
            backgroundRequestGeneration += 1
            val requestGeneration = backgroundRequestGeneration

            backgroundJob =
                backgroundScope.launch {
                    BackgroundFocusToggleUpdate(this@FloatingWindowUI, cachedBitmap, width, height, requestGeneration, floatingContainer).update()
                }
        }
    }

    /**
     * Reports through onBackgroundUpdated whether artwork was applied. Every early exit here
     * reports false.
     */
    fun updateBackground(
        mediaData: FloatingWindowService.MediaData,
        onBackgroundUpdated: (Boolean) -> Unit,
    ) {
        val floatingContainer = floatingView.findViewById<FrameLayout>(R.id.floatingContainer)
        // Posted so the container's size is measured before the artwork is prepared for it.
        floatingContainer.post {
            val width = floatingContainer.width
            val height = floatingContainer.height
            // A zero size means the container is not yet laid out, so the plain background is used
            // and no job is started.
            if (width <= 0 || height <= 0) {
                floatingContainer.setBackgroundResource(R.drawable.rounded_bg)
                onBackgroundUpdated(false)
                return@post
            }

            // Unlike the focus-toggle path, a new track always replaces any job in progress.
            backgroundJob?.cancel()
            backgroundRequestGeneration += 1
            val requestGeneration = backgroundRequestGeneration
            // The artwork setting is read from preferences before the coroutine starts, so a
            // change made afterwards affects only the next request.
            val backgroundArtworkEnabled = PreferencesManager.getLyricsConfig(context).setBackgroundArtwork

            backgroundJob =
                backgroundScope.launch {
                    // Clears any previous artwork back to the plain background when the setting is
                    // off.
                    if (!backgroundArtworkEnabled) {
                        floatingContainer.setBackgroundResource(R.drawable.rounded_bg)
                        onBackgroundUpdated(false)
                        return@launch
                    }

                    // The first argument is true on this path. The job receives the same
                    // generation, callback and size captured above.
                    BackgroundUpdate(true, this@FloatingWindowUI, mediaData, requestGeneration, floatingContainer, onBackgroundUpdated, width, height).update()
                }
        }
    }

    /**
     * Stores the unprocessed bitmap for later focus toggles and shows the prepared one as the
     * container background.
     */
    internal fun applyPreparedBackground(
        rootFrame: FrameLayout,
        sourceBitmap: Bitmap,
        preparedBitmap: Bitmap,
    ) {
        lastAlbumArtBitmap = sourceBitmap
        rootFrame.background =
            BitmapDrawable(
                rootFrame.context.resources,
                preparedBitmap,
            )
        // Opaque unless in focus mode with the container hidden. For example, focusMode true with
        // isFloatingContainerVisible false gives alpha 0x00, and any other combination gives 0xFF.
        rootFrame.background.alpha = if (isFloatingContainerVisible || !focusMode) 0xFF else 0x00
    }
}
