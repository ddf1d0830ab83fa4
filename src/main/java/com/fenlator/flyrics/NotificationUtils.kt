package com.fenlator.flyrics

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

object NotificationUtils {
    const val CHANNEL_ID = "com_fenlator_flyrics_notification_channel"
    private const val CHANNEL_NAME = "com_fenlator_flyrics_channel"
    private const val CHANNEL_DESCRIPTION = CHANNEL_NAME

    /**
     * Creating a channel with an existing ID keeps the user's importance setting. Only the name
     * and description may update.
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
        // Together these flags replace any existing task with a fresh MainActivity when tapped.
        val intent = Intent(packageContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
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
