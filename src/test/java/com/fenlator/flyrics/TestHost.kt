package com.fenlator.flyrics

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.lang.reflect.Proxy
import java.time.Duration
import stubs.StubServer
import stubs.StubSong

/**
 * The host's part of a run, which on a phone the system, the user and a music player do: the
 * stand-in servers, the access grants, a playing media session, and starting the services that the
 * system would start or bind.
 */
object TestHost {
    const val PLAYER_PACKAGE = "com.apple.android.music"

    /** Transport commands the players received, e.g. "play" or "seekTo 4100". */
    val commands = mutableListOf<String>()

    /** Starts the stand-in and enters its tokens and the Flyrics URL in the settings, as a user would. */
    fun startStandIn(context: Context): String {
        val baseUrl = StubServer.start()
        PreferencesManager.saveLyricsConfig(
            context,
            PreferencesManager.getLyricsConfig(context).copy(
                authToken = StubServer.APPLE_TOKEN,
                spotifySpDc = StubServer.SPOTIFY_SP_DC,
                flyricsToken = StubServer.FLYRICS_TOKEN,
                flyricsUrl = baseUrl
            )
        )
        return baseUrl
    }

    /** Overlay and notification-listener access, as granted in the system settings. */
    fun grantAccess(context: Context) {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(
            context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, MediaNotificationListenerService::class.java).flattenToString()
        )
    }

    /** A player app installed with a playing session for [song]; returns its controller. */
    fun play(context: Context, song: StubSong, positionMs: Long = 0L, packageName: String = PLAYER_PACKAGE): MediaController {
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; name = "Player"; nonLocalizedLabel = "Player" }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = appInfo })
        val controller = MediaController(context, MediaSession(context, "player").sessionToken)
        shadowOf(controller).setPackageName(packageName)
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, song.appleId)
                .putString(MediaMetadata.METADATA_KEY_TITLE, song.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, song.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, song.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, song.duration)
                .build()
        )
        setPosition(controller, positionMs)
        hearTransport(controller)
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(manager).addController(controller)
        return controller
    }

    /** The system hands a controller's transport controls to the player; here they are noted in [commands]. */
    private fun hearTransport(controller: MediaController) {
        val field = MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }
        val binder = field.get(controller)
        val type = Class.forName("android.media.session.ISessionController")
        field.set(controller, Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name in listOf("play", "pause", "next", "previous", "seekTo")) {
                commands += (listOf(method.name) + args.orEmpty().drop(1)).joinToString(" ")
            }
            method.invoke(binder, *args.orEmpty())
        })
    }

    /** The player reports its position. */
    fun setPosition(controller: MediaController, positionMs: Long, state: Int = PlaybackState.STATE_PLAYING) {
        shadowOf(controller).setPlaybackState(
            PlaybackState.Builder().setState(state, positionMs, 1f, SystemClock.elapsedRealtime()).build()
        )
    }

    /** Starts the services the app asked for (FloatingWindowService) and binds the notification listener. */
    fun startServices(app: Application): ServiceController<FloatingWindowService> {
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == FloatingWindowService::class.java.name }
        val service = Robolectric.buildService(FloatingWindowService::class.java, intent).create().startCommand(0, 1)
        Robolectric.buildService(MediaNotificationListenerService::class.java).create().get().onListenerConnected()
        return service
    }

    /** The floating window as added to the window manager. */
    fun floatingView(context: Context): View? =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views.lastOrNull()

    /** Polls [done] for up to [timeoutMs], letting the main looper run in between. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
