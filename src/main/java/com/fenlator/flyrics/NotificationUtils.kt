/*
 * Sets up the app's notification channel, posts notifications on it, checks notification and Do
 * Not Disturb status, and leads the user to the app's notification settings. NotificationUtils
 * registers the channel and builds a notification whose tap opens MainActivity, while the Context
 * extensions post notifications, run the status checks and show the settings dialog. On Android 8
 * and later the channel must be created before anything is posted on CHANNEL_ID, or the system
 * drops the notification.
 */
package com.fenlator.flyrics

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat

object NotificationUtils {
    /**
     * Public so that callers of showNotification can post to the same channel; the name and the
     * description reuse one string.
     */
    const val CHANNEL_ID = "com_fenlator_flyrics_notification_channel"
    private const val CHANNEL_NAME = "com_fenlator_flyrics_channel"
    private const val CHANNEL_DESCRIPTION = CHANNEL_NAME

    /**
     * Calling this again with the same ID does not create a second channel; the system keeps the
     * existing one and updates only its name and description.
     */
    fun createNotificationChannel(context: Context) {
        // Show a message if Do Not Disturb is enabled
        if (context.isDoNotDisturbEnabled()) {
            Toast.makeText(
                context,
                context.getString(R.string.notification_dnd_enabled),
                Toast.LENGTH_LONG
            ).show()
        }

        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
            description = CHANNEL_DESCRIPTION
        }

        // Register the channel with the system
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun showNotificationWithTitleAndMessage(
        packageContext: Context,
        title: String,
        message: String
    ) {
        // NEW_TASK together with CLEAR_TASK makes a tap start MainActivity in a fresh task and
        // clear whatever that task held.
        val intent = Intent(packageContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification built here share one
        // PendingIntent, which each call refreshes.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            packageContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        packageContext.showNotification(
            channelId = CHANNEL_ID,
            title = title,
            message = message,
            smallIcon = R.drawable.baseline_play_arrow_24,
            pendingIntent = pendingIntent
        )
    }
}

/**
 * Posts one notification on the given channel; autoCancel defaults to true, so a tap also
 * dismisses it.
 */
fun Context.showNotification(
    channelId: String,
    title: String,
    message: String,
    smallIcon: Int,
    pendingIntent: PendingIntent? = null,
    priority: Int = NotificationCompat.PRIORITY_DEFAULT,
    autoCancel: Boolean = true
) {
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(smallIcon) // Set the small icon
        .setContentTitle(title) // Set the notification title
        .setContentText(message) // Set the notification message
        .setPriority(priority)
        .setAutoCancel(autoCancel)

    // Set the PendingIntent if provided
    pendingIntent?.let {
        notificationBuilder.setContentIntent(it)
    }

    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The ID is the current time in milliseconds truncated to Int, so posts made in different
    // milliseconds appear as separate entries, while two posts in the same millisecond share an ID
    // and the later one replaces the earlier.
    notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
}

fun Context.isDoNotDisturbEnabled(): Boolean {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Any filter other than ALL counts as Do Not Disturb, including PRIORITY, ALARMS, NONE and
    // UNKNOWN.
    return notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
}

fun Context.areNotificationsEnabled(): Boolean {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return notificationManager.areNotificationsEnabled()
}

/**
 * Needs a context that can show a dialog, such as an Activity. Cancel only closes the dialog.
 */
fun Context.showNotificationSettingsDialog() {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.notification_enable_title))
        .setMessage(getString(R.string.notification_enable_message))
        .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
            openNotificationSettings()
        }
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
}

fun Context.openNotificationSettings() {
    // Opens the settings page for this app's notifications, identified by the package name extra.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    }
    startActivity(intent)
}
