/*
 * Finds album art on the IO dispatcher. A bitmap that is already decoded is returned unchanged;
 * otherwise the URI string chooses the source. content URIs are read through the content resolver,
 * and http or https URLs are fetched with connect and read timeouts. A blank string, any other
 * scheme, or data that cannot be decoded gives null.
 */
package com.fenlator.flyrics.ui.floating

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.fenlator.flyrics.FloatingWindowService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun FloatingWindowUI.getAlbumArtBitmap(mediaData: FloatingWindowService.MediaData): Bitmap? =
    withContext(Dispatchers.IO) {
        mediaData.albumArtBitmap?.let { return@withContext it }
        if (mediaData.albumArtUri.isBlank()) return@withContext null

        val uri = Uri.parse(mediaData.albumArtUri)
        when {
            mediaData.albumArtUri.startsWith("content://") -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            mediaData.albumArtUri.startsWith("http://") || mediaData.albumArtUri.startsWith("https://") ->
                (URL(mediaData.albumArtUri).openConnection() as HttpURLConnection).run {
                    try {
                        doInput = true
                        connectTimeout = FloatingWindowUI.ALBUM_ART_CONNECT_TIMEOUT_MS
                        readTimeout = FloatingWindowUI.ALBUM_ART_READ_TIMEOUT_MS
                        connect()
                        // A status outside 2xx returns null from run, and the finally block still
                        // disconnects.
                        if (responseCode !in 200..299) return@run null
                        inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        disconnect()
                    }
                }
            else -> null
        }
    }
