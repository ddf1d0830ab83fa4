/*
 * Runs a floating lyrics window as a bound-less Android service, driven by two self-rescheduling
 * loops on the main-thread handler. The slow loop (about every 100 ms), and each MUSIC_INFO
 * broadcast, read the prioritized media controller and pass the result to processMediaData. That
 * method decides whether artwork or lyrics must be refetched and stores the fetched lyric lines in
 * companion fields. The fast loop runs at the display refresh rate and pushes the current position
 * into the seek bar, the position text and the lyrics highlight and scroll. onCreate must set
 * every lateinit field before the receivers are registered and the loops posted, because all of
 * them touch those fields.
 */
package com.fenlator.flyrics

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicLyricsFetcher
import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.ui.floating.FloatingWindowUI
import com.fenlator.flyrics.ui.floating.FloatingWindowUIListener
import com.fenlator.flyrics.ui.lyrics.LyricsViewHelper
import com.fenlator.flyrics.utils.Utils

/**
 * Also acts as the UI's listener, turning close, offset and transport button clicks into service
 * actions.
 */
class FloatingWindowService : Service(), FloatingWindowUIListener {
    companion object {
        private const val TAG = "FloatingWindowService"
        const val ACTION_FLOATING_WINDOW_STATUS = "com.fenlator.flyrics.FLOATING_WINDOW_STATUS"
        const val EXTRA_STATUS = "status"
        
        // 共享的歌词数据
        var sharedHasSyllable = false
        /**
         * Kept in the companion so they outlive one service instance; onCreate redraws them at
         * once when the service is started again.
         */
        var sharedRubyResult: UtatenXmlParser.FetchRubyResult? = null
        /**
         * Unshifted lyric lines as fetched; offset changes always recompute from these, so
         * repeated offset clicks never stack on top of each other.
         */
        var baseSongLines: List<SongLine> = emptyList()
        /**
         * baseSongLines with the manager's current start offset applied; this is what the views
         * actually render.
         */
        var sharedSongLines: List<SongLine> = emptyList()
        var sharedSourceName: String =ApiType.NoSource.displayName
    }
    
    /**
     * Consecutive artwork failures. It counts up on failures while at most 5, so six failures are
     * retried and the seventh gives up by marking the song's artwork as done.
     */
    private var failCount = 0
    
    private lateinit var lyricsManager: LyricsManager
    private lateinit var windowManager: WindowManager
    private lateinit var floatingWindowUI: FloatingWindowUI
    private lateinit var lyricsViewHelper: LyricsViewHelper
    private val handler = Handler(Looper.getMainLooper())

    private var totalDurationMs = 0L
    /**
     * The artwork and the lyrics each track the last song they finished with, so one can retry
     * while the other is already settled.
     */
    private var lastMusicInfoKeyBitmap: MusicInfoKey? = null
    private var lastMusicInfoKeyLyrics: MusicInfoKey? = null
    private var isPlaying = false
    private var lastPositionMs: Long = 0
    /**
     * Candidate id the user picked in the change-source UI. It is kept across ticks until a lyrics
     * fetch completes or the track changes.
     */
    private var forceFetchIdBeforeChange: String? = null
    private var config = LyricsConfig()
    private var isRunning = false
    private var context: Context = this

    // 数据类定义
    data class MediaData(
        val packageName: String = "",
        val mediaId: String = "",
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val albumArtist: String = "",
        val albumArtUri: String = "",
        val albumArtBitmap: Bitmap? = null,
        val duration: Long = -1, // ms
        val position: Long = -1, // ms
        val state: Int = -1,
        val additionalInfo: AdditionalInfo? = null
    )

    data class AdditionalInfo(
        val spotifyArtHttpsUri: String? = null
    )

    data class MusicInfoKey(
        val packageName: String,
        val mediaId: String,
        val title: String,
        val artist: String,
        val album: String,
        val albumArtUri: String,
        val durationMs: Long
    )
    
    private val targetNormalFps = 10
    /**
     * 1000 / 10 gives 100 ms between slow-loop ticks.
     */
    private val normalUpdateIntervalMs = (1000f / targetNormalFps).toLong()
    /**
     * Lazy because windowManager is only assigned in onCreate; it is first read when
     * fastUpdateRunnable runs. Example: 60 Hz gives 60, so 1000 / 60 = 16 ms per tick, and 120 Hz
     * gives 8 ms. A fractional rate such as 59.94 is truncated to 59 first.
     */
    private val targetFastFps by lazy {
        deviceRefreshRate.toInt()
    }
    private val fastUpdateIntervalMs by lazy { 1000L / targetFastFps }
    
    private val deviceRefreshRate: Float
        get() {
            val display = windowManager.defaultDisplay
            return display.getRefreshRate()
        }
    
    /**
     * Polls the controller every 100 ms and reposts itself until onDestroy removes it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            // 获取最新的播放信息，优先选择正在播放的媒体控制器
            floatingWindowUI.updatePrioritizedController()
            
            // 如果有控件正在拖动，跳过更新
            if (floatingWindowUI.isSeeking) {
                // 重新安排下一次更新
                handler.postDelayed(this, normalUpdateIntervalMs)
                return
            }
            
            // With no controller, or when no media info can be extracted, the tick does nothing
            // beyond rescheduling.
            floatingWindowUI.lastPrioritizedController?.let { controller ->
                MediaNotificationListenerService.extractMediaInfo(controller)?.let { mediaData ->
                    processMediaData(mediaData)
                }
            }
            // 重新安排下一次更新
            handler.postDelayed(this, normalUpdateIntervalMs)
        }
    }

    
    /**
     * Does the same work as one slow-loop tick, but right when a MUSIC_INFO broadcast arrives, and
     * without scheduling anything.
     */
    private val musicInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            floatingWindowUI.updatePrioritizedController()
            
            // 如果有控件正在拖动，跳过更新
            if (floatingWindowUI.isSeeking) {
                return
            }
            
            floatingWindowUI.lastPrioritizedController?.let { controller ->
                MediaNotificationListenerService.extractMediaInfo(controller)?.let { mediaData ->
                    processMediaData(mediaData)
                }
            }
        }
    }
    
    private val configUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Handles only the app's own config action, and needs a context to reload preferences.
            if (intent?.action == "com.fenlator.flyrics.UPDATE_CONFIG" && context != null) {
                val newConfig = PreferencesManager.getLyricsConfig(context)
                // This must be compared before config is replaced. Clearing the artwork key makes
                // the next processMediaData call redo the background.
                if (config.setBackgroundArtwork != newConfig.setBackgroundArtwork) {
                    // artwork设置项发生变化，重置封面网址保存项，下次更新时则会重新获取信息并设置封面
                    lastMusicInfoKeyBitmap = null
                }
                config = newConfig
                // 更新歌词视图助手配置
                lyricsViewHelper.updateConfig(config)
                // In focus mode the height goes both to the scroll view and to the window's own
                // layout params. updateViewLayout is what makes an attached window resize.
                if (floatingWindowUI.focusMode) {
                    // 如果处于专注模式，更新窗口大小
                    floatingWindowUI.lyricsScrollView.layoutParams.height = Utils.dpToPx(context, config.focusModeHeight)
                    floatingWindowUI.lyricsScrollView.requestLayout()
                    
                    // 更新悬浮窗高度
                    val layoutParams = floatingWindowUI.floatingView.layoutParams as WindowManager.LayoutParams
                    layoutParams.height = Utils.dpToPx(context, config.focusModeHeight)
                    windowManager.updateViewLayout(floatingWindowUI.floatingView, layoutParams)
                    // 更新背景颜色
                    floatingWindowUI.updateBackgroundByFocusToggle()
                }
            }
        }
    }
    
    // 将MediaData转换为MusicInfoKey的辅助函数
    private fun MediaData.toMusicInfoKey() = MusicInfoKey(
        packageName = packageName,
        mediaId = mediaId,
        title = title,
        artist = artist,
        album = album,
        albumArtUri = albumArtUri,
        durationMs = duration
    )

    /**
     * Reads the position on each display frame. It uses the controller's reported position as is,
     * without adding elapsed time.
     */
    private val fastUpdateRunnable = object : Runnable {
        override fun run() {
            // 按屏幕刷新率高频更新播放进度
            val position = floatingWindowUI.lastPrioritizedController?.playbackState?.position ?: 0L
            lastPositionMs = position

            // 确保位置不超过歌曲总时长
            if (lastPositionMs > totalDurationMs) {
                lastPositionMs = totalDurationMs
            }

            // 更新播放状态
            val state = floatingWindowUI.lastPrioritizedController?.playbackState?.state ?: PlaybackState.STATE_NONE
            isPlaying = state == PlaybackState.STATE_PLAYING
            
            floatingWindowUI.updatePositionText(lastPositionMs, totalDurationMs)
            // While seeking, only the position text follows along; the lyrics, the play button and
            // the seek bar stay frozen until the drag ends.
            if (floatingWindowUI.isSeeking) {
                handler.postDelayed(this, fastUpdateIntervalMs)
                return
            }
            lyricsViewHelper.updateLyricsUI(lastPositionMs)
            floatingWindowUI.updatePlayPauseButton(if (isPlaying) FloatingWindowUI.MediaCommand.PLAY else FloatingWindowUI.MediaCommand.PAUSE)
            
            // 更新SeekBar
            floatingWindowUI.updateSeekBar(lastPositionMs, totalDurationMs)
            lyricsViewHelper.updateLyricsPositionY(lastPositionMs)
            // 重新安排下一次更新
            handler.postDelayed(this, fastUpdateIntervalMs)
        }
    }


    /**
     * Compares the incoming track with the two saved keys to decide what to refresh. It starts a
     * background load when the artwork key differs and art is present. It starts a cloud lyrics
     * fetch when the lyrics key differs or a user-chosen id is pending. Callbacks write the shared
     * lyric fields and the saved keys.
     */
    private fun processMediaData(mediaData: MediaData) {
        // 更新播放状态
        isPlaying = mediaData.state == PlaybackState.STATE_PLAYING
        floatingWindowUI.updatePlayPauseButton(if (isPlaying) FloatingWindowUI.MediaCommand.PLAY else FloatingWindowUI.MediaCommand.PAUSE)
        
        // 更新正在显示的播放控制器
        floatingWindowUI.updatePrioritizedController()
        
        // 更新歌曲总时长和当前播放位置
        if (mediaData.duration > 0) {
            totalDurationMs = mediaData.duration
        }
        if (mediaData.position >= 0) {
            lastPositionMs = mediaData.position
        }

        // 保存用户选定的歌名对应的id
        val candidateId = floatingWindowUI.changeSourceHelper.selectedCandidate?.id ?: forceFetchIdBeforeChange
        forceFetchIdBeforeChange = candidateId
        floatingWindowUI.changeSourceHelper.selectedCandidate = null
        val mediaKey = mediaData.toMusicInfoKey()
        // 与两份已保存的音乐信息都不一致时，清除强制获取的id
        if (mediaKey != lastMusicInfoKeyBitmap && mediaKey != lastMusicInfoKeyLyrics) {
            forceFetchIdBeforeChange = null
        }
        // 音乐信息有变化或需要强制获取时才更新
        if (mediaKey != lastMusicInfoKeyBitmap || mediaKey != lastMusicInfoKeyLyrics || forceFetchIdBeforeChange != null) {
            // The media id shown is swapped for the chosen candidate id when there is one.
            floatingWindowUI.updateMediaData(mediaData.copy(mediaId = forceFetchIdBeforeChange ?: mediaData.mediaId))

            if (mediaKey != lastMusicInfoKeyBitmap && (mediaData.albumArtBitmap != null || mediaData.albumArtUri.isNotBlank())) {
                floatingWindowUI.updateBackground(mediaData) { hasSuccess ->
                    if (!hasSuccess && failCount <= 5) {
                        failCount++
                    } else {
                        failCount = 0
                        lastMusicInfoKeyBitmap = mediaKey
                    }
                }
            }
            // Lyrics are fetched only when title and artist differ from a default MediaData and a
            // positive duration is known.
            if ((mediaKey != lastMusicInfoKeyLyrics || forceFetchIdBeforeChange!=null) &&
                mediaData.title != MediaData().title &&
                mediaData.artist != MediaData().artist &&
                mediaData.duration > 0
            ) {
                val lyricsSourcesInOrder = lyricsManager.selectedApiTypeList
                try {
                    // Sources are tried in the manager's selected order, together with the
                    // configured tokens and any forced id. An exception thrown while starting the
                    // fetch is caught and logged below.
                    lyricsManager.fetchLyricsFromCloud(
                        config,
                        mediaData,
                        lyricsSourcesInOrder,
                        config.authToken,
                        config.mediaUserToken,
                        config.userToken,
                        config.flyricsToken,
                        forceFetchIdBeforeChange
                    ) { result, rubyResult ->
                        if (result.songLines.isNotEmpty()) {
                            // The base lines stay unshifted; the shown lines are derived from them
                            // using the manager's current offset.
                            baseSongLines = result.songLines
                            sharedSongLines = lyricsManager.applyOffset(baseSongLines, lyricsManager.lyricsStartOffsetMs)
                            sharedHasSyllable = result.hasSyllable
                            sharedRubyResult = rubyResult
                            sharedSourceName = result.sourceName // 设置共享的来源名称
                            floatingWindowUI.updateSourceName(result.sourceName) // 更新来源名称
                            // An id returned by the source takes precedence over the player's
                            // media id in the UI.
                            val updateMediaId = result.mediaId ?: mediaData.mediaId
                            floatingWindowUI.updateMediaData(mediaData.copy(mediaId = updateMediaId))
                            lyricsViewHelper.prepareLyricsViews(sharedSongLines, sharedHasSyllable, sharedRubyResult)
                        } else {
                            // An empty result clears the views, but the key is still recorded
                            // below, so the same song is not refetched on every tick.
                            lyricsViewHelper.prepareLyricsViews(emptyList(), false, null)
                        }
                        floatingWindowUI.toggleFocusMode(floatingWindowUI.focusMode)
                        // Marking the key and clearing the forced id together ends the refetch
                        // condition for this track.
                        lastMusicInfoKeyLyrics = mediaKey
                        forceFetchIdBeforeChange = null
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
                }
            }
        }
    }

    /**
     * Order matters here. windowManager must exist before the UI and the lazy frame rate. The UI
     * must be initialized before LyricsViewHelper is built on it. Receivers and loops come last,
     * because their callbacks use all of these fields.
     */
    override fun onCreate() {
        super.onCreate()
        // Announced first so status listeners see the service as running right away.
        isRunning = true
        sendStatusBroadcast()
        
        // 初始化配置变量
        config = PreferencesManager.getLyricsConfig(context)

        // 初始化窗口管理器
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        Logger.debug(TAG, context.getString(R.string.log_window_manager_initialized))
        
        // 初始化歌词管理器
        lyricsManager = LyricsManager(context)
        Logger.debug(TAG, context.getString(R.string.log_lyrics_manager_initialized))
        
        // 初始化悬浮窗UI - 直接传递this作为监听器
        floatingWindowUI = FloatingWindowUI(
            context = context,
            windowManager = windowManager,
            listener = this,
            config = config,
            onConfigUpdated = { newConfig ->
                // 配置发生变化，发送广播通知
                val intent = Intent("com.fenlator.flyrics.UPDATE_CONFIG")
                intent.setPackage(packageName)
                context.sendBroadcast(intent)
            }
        )
        floatingWindowUI.initialize()
        Logger.debug(TAG, context.getString(R.string.log_floating_window_ui_initialized))
        
        // 初始化歌词视图助手
        lyricsViewHelper = LyricsViewHelper(context, floatingWindowUI, config)
        Logger.debug(TAG, context.getString(R.string.log_lyrics_view_helper_initialized))

        // 设置lyricsViewHelper给floatingWindowUI
        floatingWindowUI.initializeLyricsViewHelper(lyricsViewHelper)
       // 注册配置更新广播接收器
        val configFilter = IntentFilter("com.fenlator.flyrics.UPDATE_CONFIG")

        // Not exported, so only broadcasts from inside the app reach these receivers.
        ContextCompat.registerReceiver(
            context,
            configUpdateReceiver,
            configFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        Logger.debug(TAG, context.getString(R.string.log_config_update_receiver_registered))

        // 注册音乐信息广播接收器
        val musicFilter = IntentFilter("com.fenlator.flyrics.MUSIC_INFO")

        ContextCompat.registerReceiver(
            context,
            musicInfoReceiver,
            musicFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        Logger.debug(TAG, context.getString(R.string.log_music_info_receiver_registered))

        // 初始化显示已有的歌词数据
        lyricsViewHelper.prepareLyricsViews(sharedSongLines, sharedHasSyllable, sharedRubyResult)
        Logger.debug(TAG, context.getString(R.string.log_initial_lyrics_views_prepared))
        
        // 初始化禁用的音乐应用设置
        val disabledApps = PreferencesManager.getDisabledMusicApps(context)
        AppConfig.setDisabledApps(disabledApps)
        // 根据已应用的过滤规则更新音乐应用列表
        AppConfig.updateMusicAppList(context)
        
        // 开始更新过程
        handler.post(updateRunnable)
        handler.post(fastUpdateRunnable)
        Logger.debug(TAG, context.getString(R.string.log_update_runnable_posted))

        // 自动获取token
        if (config.autoUpdateAuthToken) {
            // The token is read into a fresh copy of the stored config so other saved settings are
            // not overwritten. This callback only writes preferences; the in-memory config field
            // is left as it is.
            AppleMusicLyricsFetcher.fetchAppleMusicToken(context) {
                if (it != null) {
                    val token = it
                    val updatedConfig = PreferencesManager.getLyricsConfig(context).copy(
                        authToken = token
                    )
                    PreferencesManager.saveLyricsConfig(context, updatedConfig)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The loops are stopped before the receivers are unregistered and the window is destroyed, so
     * no queued tick runs against a torn-down UI.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        sendStatusBroadcast()
        handler.removeCallbacks(updateRunnable)
        handler.removeCallbacks(fastUpdateRunnable)
        lyricsManager.cancel()
        //注销广播
        unregisterReceiver(musicInfoReceiver)
        unregisterReceiver(configUpdateReceiver)
        floatingWindowUI.destroy()
        Logger.debug(TAG, context.getString(R.string.log_service_destroyed))
    }

    /**
     * Scoped to this package; the extra carries true after onCreate and false after onDestroy.
     */
    private fun sendStatusBroadcast() {
        val intent = Intent(ACTION_FLOATING_WINDOW_STATUS).setPackage(packageName)
        intent.putExtra(EXTRA_STATUS, isRunning)
        sendBroadcast(intent)
    }

    // FloatingWindowUIListener 接口的实现

    override fun onCloseButtonClicked() {
        Logger.debug(TAG, context.getString(R.string.log_close_button_clicked))
        stopSelf()
    }

    /**
     * Steps the offset by 25 ms, for example 0 to -25. The shown lines are then rebuilt from
     * baseSongLines with the manager's resulting offset.
     */
    override fun onOffsetMinusClicked() {
        lyricsManager.applyOffsetToBaseLines(lyricsManager.lyricsStartOffsetMs - 25)
        sharedSongLines = lyricsManager.applyOffset(baseSongLines, lyricsManager.lyricsStartOffsetMs)
        lyricsViewHelper.prepareLyricsViews(sharedSongLines, sharedHasSyllable, sharedRubyResult)
        floatingWindowUI.updateOffsetText(lyricsManager.lyricsStartOffsetMs)
    }

    override fun onOffsetPlusClicked() {
        lyricsManager.applyOffsetToBaseLines(lyricsManager.lyricsStartOffsetMs + 25)
        sharedSongLines = lyricsManager.applyOffset(baseSongLines, lyricsManager.lyricsStartOffsetMs)
        lyricsViewHelper.prepareLyricsViews(sharedSongLines, sharedHasSyllable, sharedRubyResult)
        floatingWindowUI.updateOffsetText(lyricsManager.lyricsStartOffsetMs)
    }

    override fun onOffsetResetClicked() {
        // Resets the offset to 0 and rebuilds the same way as the plus and minus buttons.
        lyricsManager.applyOffsetToBaseLines(0)
        sharedSongLines = lyricsManager.applyOffset(baseSongLines, lyricsManager.lyricsStartOffsetMs)
        lyricsViewHelper.prepareLyricsViews(sharedSongLines, sharedHasSyllable, sharedRubyResult)
        floatingWindowUI.updateOffsetText(lyricsManager.lyricsStartOffsetMs)
    }

    override fun onPreviousButtonClicked() {
        floatingWindowUI.sendMediaCommand(FloatingWindowUI.MediaCommand.PREVIOUS)
    }

    override fun onPlayPauseButtonClicked() {
        // Toggles according to the last state sampled by either loop, so a press sends the
        // opposite of what was last seen.
        floatingWindowUI.sendMediaCommand(if (isPlaying) FloatingWindowUI.MediaCommand.PAUSE else FloatingWindowUI.MediaCommand.PLAY)
    }

    override fun onNextButtonClicked() {
        floatingWindowUI.sendMediaCommand(FloatingWindowUI.MediaCommand.NEXT)
    }
}
