/*
 * Watches notification-listener callbacks, picks one media session from the allowed player
 * packages and broadcasts its track details within the app. Every callback rescans all active
 * sessions. getPrioritizedController ranks them by playback state and then by last position
 * update. extractMediaInfo turns the winner into a MediaData only when its fields pass a
 * completeness check, and broadcastMediaInfo sends that data as an intent aimed at this package.
 * The companion functions keep no state, so callers can pass their own controller lists, and
 * seekTo drives playback on any controller it is given.
 */
package com.fenlator.flyrics

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.logging.Logger

class MediaNotificationListenerService : NotificationListenerService() {

    companion object {
        private const val INTENT_ACTION = "com.fenlator.flyrics.MUSIC_INFO"
        const val TAG = "MediaMetadata"

        /**
         * Keeps only sessions whose lowercased package is in AppConfig.getTargetPackageNames() and
         * that have both metadata and a playback state. It then sorts by state priority, breaking
         * ties by the newer lastPositionUpdateTime. For example, a paused player updated later
         * still loses to a playing one, because 2 < 5. Returns null when no session passes the
         * filters.
         */
        fun getPrioritizedController(controllers: List<MediaController>): MediaController? {
            return controllers
                .filter { it.packageName.lowercase() in AppConfig.getTargetPackageNames() }
                .filter { it.metadata != null && it.playbackState != null }
                .sortedWith(
                    compareByDescending<MediaController> {
                        // The !! relies on the filter above having dropped sessions whose
                        // playbackState was null.
                        getPlaybackStatePriority(it.playbackState!!.state)
                    }.thenByDescending {
                        it.playbackState!!.lastPositionUpdateTime
                    }
                ).firstOrNull()
        }

        /**
         * Returns null when metadata or playback state is missing, or when the record fails the
         * completeness check below.
         */
        fun extractMediaInfo(controller: MediaController): FloatingWindowService.MediaData? {
            val metadata = controller.metadata ?: return null
            val playbackState = controller.playbackState ?: return null

            val packageName = controller.packageName
            // Absent string keys become empty strings, so later checks test for "" rather than
            // null; albumArt alone stays nullable.
            val mediaId = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) ?: ""
            val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
            val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
            val album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
            val albumArtist = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: ""
            val albumArtUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI) ?: ""
            val albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            // getLong returns 0 when the duration key is absent, and the duration > 0 check below
            // then rejects the record.
            val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
            val position = playbackState.position
            val state = playbackState.state

            // Reads an extra artwork-URI key that only some players set, so the wrapped value may
            // be null.
            val additionalInfo =
                FloatingWindowService.AdditionalInfo(metadata.getString("com.spotify.music.extra.ART_HTTPS_URI"))

            // A record counts only with a non-empty title and artist, a positive duration, a
            // non-negative position and one of the five accepted states. For example, STATE_ERROR
            // yields null even when all text fields are filled.
            return if (title.isNotEmpty() &&
                artist.isNotEmpty() &&
                duration > 0 &&
                position >= 0 &&
                isValidPlaybackState(state)
            ) {
                FloatingWindowService.MediaData(
                    packageName, mediaId, title, artist, album,
                    albumArtist, albumArtUri, albumArt,
                    duration, position, state, additionalInfo
                )
            } else null
        }

        /**
         * Does nothing for a null controller. In strict mode the pause fires 2000 ms after the
         * seek and play fires 100 ms after the pause, so playback resumes about 2.1 s after the
         * call; both callbacks reuse the same controller.
         */
        fun seekTo(controller: MediaController?, pos: Long, strict: Boolean = false) {
            controller?.apply {
                transportControls.seekTo(pos)
                if (strict) {
                    // Pause and resume shortly after seeking
                    Handler(Looper.getMainLooper()).postDelayed({
                        transportControls.pause()
                        Handler(Looper.getMainLooper()).postDelayed({
                            transportControls.play()
                        }, 100)
                    }, 2000)
                }
            }
        }

        /**
         * Higher numbers win in the descending sort. Unlisted states score 0, so such a session is
         * picked only when no better candidate exists, and extractMediaInfo then rejects it.
         */
        internal fun getPlaybackStatePriority(state: Int): Int = when (state) {
            PlaybackState.STATE_PLAYING -> 5
            PlaybackState.STATE_BUFFERING -> 4
            PlaybackState.STATE_CONNECTING -> 3
            PlaybackState.STATE_PAUSED -> 2
            PlaybackState.STATE_STOPPED -> 1
            else -> 0
        }

        /**
         * Accepts exactly the five states that getPlaybackStatePriority scores above 0.
         */
        private fun isValidPlaybackState(state: Int): Boolean {
            return state in listOf(
                PlaybackState.STATE_STOPPED,
                PlaybackState.STATE_PAUSED,
                PlaybackState.STATE_PLAYING,
                PlaybackState.STATE_BUFFERING,
                PlaybackState.STATE_CONNECTING
            )
        }
    }

    /**
     * Runs a first scan as soon as the listener binds, before any notification arrives.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        updateActiveMediaSessions()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        updateActiveMediaSessions()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        updateActiveMediaSessions()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        updateActiveMediaSessions()
    }

    /**
     * Every callback rescans all sessions instead of reading the notification, so any change
     * refreshes the choice. getActiveSessions throws SecurityException unless notification
     * listener access is granted, e.g. after it is revoked; then nothing is rescanned.
     */
    private fun updateActiveMediaSessions() {
        val mediaSessionManager = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        val componentName = ComponentName(this, MediaNotificationListenerService::class.java)
        val activeSessions = try {
            mediaSessionManager.getActiveSessions(componentName)
        } catch (e: SecurityException) {
            return
        }

        // Logs the package of every active session before filtering, including packages outside
        // the target list.
        Logger.debug(
            TAG,
            activeSessions.joinToString(", ") { it.packageName }
        )

        // An intent goes out only when a session is chosen and its data is complete; the other two
        // outcomes only log.
        val prioritizedController = getPrioritizedController(activeSessions)
        if (prioritizedController != null) {
            val mediaInfo = extractMediaInfo(prioritizedController)
            if (mediaInfo != null) {
                broadcastMediaInfo(mediaInfo)
                Logger.debug(
                    TAG,
                    getString(R.string.log_media_info, mediaInfo.toString())
                )
            } else {
                Logger.debug(
                    TAG,
                    getString(R.string.log_incomplete_metadata, prioritizedController.packageName)
                )
            }
        } else {
            Logger.debug(
                TAG,
                getString(R.string.log_no_valid_media_sessions)
            )
        }
    }

    /**
     * setPackage limits delivery to receivers in this app. The extras carry the text fields,
     * DURATION and POSITION as Long and STATE as Int; albumArt and additionalInfo are not sent.
     */
    private fun broadcastMediaInfo(mediaInfo: FloatingWindowService.MediaData) {
        val intent = Intent(INTENT_ACTION).apply {
            setPackage(packageName)
            putExtra("PACKAGE", mediaInfo.packageName)
            putExtra("MEDIA_ID", mediaInfo.mediaId)
            putExtra("TITLE", mediaInfo.title)
            putExtra("ARTIST", mediaInfo.artist)
            putExtra("ALBUM", mediaInfo.album)
            putExtra("ALBUM_ARTIST", mediaInfo.albumArtist)
            putExtra("ALBUM_ART_URI", mediaInfo.albumArtUri)
            putExtra("DURATION", mediaInfo.duration)
            putExtra("POSITION", mediaInfo.position)
            putExtra("STATE", mediaInfo.state)
        }
        sendBroadcast(intent)
    }
}
