@file:JvmName("NotificationUtilsKt")

package com.fenlator.flyrics

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat

/**
 * On API 26 and above the channel's importance governs, and priority only matters on older
 * versions.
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
    // The ID is the current millis truncated to Int, so each call normally adds a new notification
    // instead of replacing one. Two calls in the same millisecond would share an ID.
    notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
}

fun Context.isDoNotDisturbEnabled(): Boolean {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Returns true for the priority-only, alarms-only and none filters, and for an unknown filter.
    return notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
}

fun Context.areNotificationsEnabled(): Boolean {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return notificationManager.areNotificationsEnabled()
}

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
    // Opens this app's own notification settings page.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    }
    startActivity(intent)
}
