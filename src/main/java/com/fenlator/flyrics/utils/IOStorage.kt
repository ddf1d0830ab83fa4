package com.fenlator.flyrics.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val TAG = "IOStorage"

/**
 * Every encrypted file and bitmap depends on this alias. Renaming it orphans existing data.
 */
private const val KEY_ALIAS = "flyricsKey" // Consistent alias

/**
 * Function to retrieve or create a secret key in the AndroidKeyStore.
 */
fun getSecretKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // The key is generated once and reused across runs. Deleting or regenerating the alias makes
    // every previously encrypted file undecryptable.
    if (!keyStore.containsAlias(KEY_ALIAS)) {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(keySpec)
        keyGenerator.generateKey()
    }
    val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
    return entry.secretKey
}

private const val AES_MODE = "AES/GCM/NoPadding"
private const val IV_SIZE = 12 // 96 bits for GCM, which is recommended
private const val TAG_LENGTH = 128 // Authentication tag length in bits for GCM
private const val ANDROID_KEY_STORE = "AndroidKeyStore"

/**
 * Function to encrypt a plaintext string.
 * The IV is prepended to the ciphertext.
 */
fun encryptData(plainText: String): String {
    val cipher = Cipher.getInstance(AES_MODE)
    val secretKey = getSecretKey()
    val iv = ByteArray(IV_SIZE)
    // A fresh random IV per call keeps the GCM nonce from repeating under the single shared key.
    SecureRandom().nextBytes(iv)
    val parameterSpec = GCMParameterSpec(TAG_LENGTH, iv)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec)
    val plainBytes = plainText.toByteArray(Charsets.UTF_8)
    val cipherText = cipher.doFinal(plainBytes)

    // Prepend IV to the ciphertext
    val ivAndCipherText = ByteArray(iv.size + cipherText.size)
    System.arraycopy(iv, 0, ivAndCipherText, 0, iv.size)
    System.arraycopy(cipherText, 0, ivAndCipherText, iv.size, cipherText.size)

    // Base64.DEFAULT inserts line breaks into long output. decryptData decodes with the same flag,
    // which accepts them, so the two flags must change together.
    return Base64.encodeToString(ivAndCipherText, Base64.DEFAULT)
}

/**
 * Function to decrypt a Base64-encoded string.
 */
fun decryptData(encryptedText: String): String {
    val ivAndCipherText = Base64.decode(encryptedText, Base64.DEFAULT)
    // The stored layout is a 12-byte IV followed by ciphertext with the 16-byte GCM tag appended,
    // as built by encryptData. Input shorter than 12 bytes after decoding makes copyOfRange throw.
    // A changed or wrongly keyed payload fails tag verification in doFinal and throws instead of
    // returning garbage.
    val iv = ivAndCipherText.copyOfRange(0, IV_SIZE)
    val cipherText = ivAndCipherText.copyOfRange(IV_SIZE, ivAndCipherText.size)

    val cipher = Cipher.getInstance(AES_MODE)
    val parameterSpec = GCMParameterSpec(TAG_LENGTH, iv)
    cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), parameterSpec)
    val plainBytes = cipher.doFinal(cipherText)
    return String(plainBytes, Charsets.UTF_8)
}

/**
 * Function to compute a SHA-1 hash of a string.
 */
fun sha1Hash(input: String): String {
    val digest = MessageDigest.getInstance("SHA-1")
    val bytes = input.toByteArray(Charsets.UTF_8)
    // SHA-1 gives 20 bytes, so the result is always 40 lowercase hex characters.
    return digest.digest(bytes).joinToString("") { "%02x".format(it) }
}

/**
 * Function to sanitize strings by replacing invalid characters with underscores.
 */
fun sanitize(input: String): String {
    // Each disallowed character becomes exactly one underscore, e.g. "AC/DC Live!" becomes
    // "AC_DC_Live_". Different inputs can therefore share a result.
    return input.replace("[^A-Za-z0-9_.-]".toRegex(), "_")
}

/**
 * Function to generate a safe, controlled-length file name for API responses.
 *
 * Format: `<sha1Hash_apiUrl_packageName>_<mediaId>.<extension>`
 *
 * @param apiUrl The URL of the API call.
 * @param mediaData The MediaData containing mediaId, packageName, title, artist, and duration.
 * @param extension The file extension (e.g., "json", "txt").
 * @param maxLength The maximum allowed length of the file name. Defaults to 255.
 * @return A safe and conforming file name.
 */
fun generateSafeFileName(
    apiUrl: String,
    mediaData: FloatingWindowService.MediaData,
    extension: String,
    maxLength: Int = 255
): String {
    val extensionGroupName = if (extension.isEmpty()) "" else ".${extension}"
    var mediaId = mediaData.mediaId
    // A blank mediaId falls back to title, artist and duration, so the same track from a player
    // without IDs still maps to one file.
    mediaId = if (mediaId.isBlank()) {
        (mediaData.title + "_" + mediaData.artist + "_" + mediaData.duration)
    } else {
        mediaId
    }

    val sanitizedMediaId = sanitize(mediaId)
    // The hash keys the file by API and player, while the readable mediaId part identifies the
    // track.
    val hashedUrl = sha1Hash(apiUrl + "_" + mediaData.packageName)

    // Three separator characters are reserved even though the name below contains one underscore.
    val separatorLength = "_".length * 3
    // Example: maxLength 255, a 20-character id, ".json" (5) and 3 separators leave 227. The
    // 40-character hash is then kept whole and is cut only for very long ids.
    val maxHashLength = maxLength - sanitizedMediaId.length - extensionGroupName.length - separatorLength

    val safeHashedUrl = if (maxHashLength > 0) {
        hashedUrl.take(maxHashLength)
    } else {
        // With no room left the hash is dropped entirely and the name begins with "_".
        hashedUrl.take(0) // No hash if insufficient space
    }

    val fileName = if (extension.isEmpty()) {
        "${safeHashedUrl}_${sanitizedMediaId}"
    } else {
        "${safeHashedUrl}_${sanitizedMediaId}$extensionGroupName"
    }

    // Final check to ensure the file name does not exceed maxLength
    return if (fileName.length > maxLength) {
        // Truncation cuts from the end, so an overlong name can lose part or all of its extension.
        fileName.substring(0, maxLength)
    } else {
        fileName
    }
}

/**
 * Function to generate a safe, controlled-length file name for bitmap images.
 *
 * Format: `<sha1Hash_apiUrl_packageName_mediaId_artist_album_albumArtUri>_<title>.<extension>`
 *
 * @param apiUrl The URL of the API call.
 * @param packageName The package name of the media player.
 * @param mediaId The media ID of the track.
 * @param title The title of the track.
 * @param artist The artist of the track.
 * @param album The album of the track.
 * @param albumArtUri The URI of the album art.
 * @param extension The file extension.
 * @param maxLength The maximum allowed length of the file name. Defaults to 255.
 * @return A safe and conforming file name.
 */
fun generateSafeFileNameBitmap(
    apiUrl: String,
    packageName: String,
    mediaId: String,
    title: String,
    artist: String,
    album: String,
    albumArtUri: String,
    extension: String,
    maxLength: Int = 255
): String {
    val extensionGroupName = ".$extension"
    val sanitizedTitle = sanitize(title)
    val hashedUrl = sha1Hash(apiUrl + "_" + packageName + "_" + mediaId + "_" + artist + "_" + album + "_" + albumArtUri)

    // Example: maxLength 255, title "Song" (4) and ".png" (4) leave 247, so the full 40-character
    // hash is kept. No room is reserved for the underscore.
    val maxHashLength = maxLength - sanitizedTitle.length - extensionGroupName.length

    val safeHashedUrl = if (maxHashLength > 0) {
        hashedUrl.take(maxHashLength)
    } else {
        hashedUrl.take(0) // No hash if insufficient space
    }

    return "${safeHashedUrl}_${sanitizedTitle}$extensionGroupName"
}

/**
 * Function to save the API response body to a file, optionally encrypting the data.
 *
 * @param context The context to access storage.
 * @param apiUrl The API URL.
 * @param mediaData The MediaData containing mediaId, packageName, title, artist, and duration.
 * @param rawData The raw response data to save.
 * @param child The child directory path.
 * @param extension The file extension.
 * @param storageType The storage type (default: INTERNAL).
 * @param encrypt Whether to encrypt the data before saving (default: false).
 */
fun saveApiResponseBody(
    context: Context,
    apiUrl: String,
    mediaData: FloatingWindowService.MediaData,
    rawData: String,
    child: String,
    extension: String = "json",
    storageType: StorageType = StorageType.INTERNAL,
    encrypt: Boolean = false
) {
    try {
        // The name must be derived from exactly the same inputs as in loadApiResponseBody, or a
        // saved response is never found again.
        val fileName = generateSafeFileName(apiUrl, mediaData, extension)
        val dir = when (storageType) {
            StorageType.INTERNAL -> File(context.filesDir, child)
            StorageType.EXTERNAL -> File(context.getExternalFilesDir(child), "")
        }

        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)
        val dataToSave = if (encrypt) {
            encryptData(rawData)
        } else {
            rawData
        }
        // FileWriter replaces any existing file. There is no overwrite guard here, unlike
        // saveBitmap.
        FileWriter(file).use { writer ->
            writer.write(dataToSave)
        }
        Logger.info(TAG, context.getString(R.string.log_lyrics_saved_to, file.absolutePath))
    } catch (e: Exception) {
        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
    }
}

/**
 * Function to load the API response body from a file, optionally decrypting the data.
 *
 * @param context The context to access storage.
 * @param apiUrl The API URL.
 * @param mediaData The MediaData containing mediaId, packageName, title, artist, and duration.
 * @param child The child directory path.
 * @param extension The file extension.
 * @param storageType The storage type (default: INTERNAL).
 * @param decrypt Whether to decrypt the data after loading (default: false).
 * @return The response data if the file exists, null otherwise.
 */
fun loadApiResponseBody(
    context: Context,
    apiUrl: String,
    mediaData: FloatingWindowService.MediaData,
    child: String,
    extension: String = "json",
    storageType: StorageType = StorageType.INTERNAL,
    decrypt: Boolean = false
): String? {
    try {
        val fileName = generateSafeFileName(apiUrl, mediaData, extension)
        val dir = when (storageType) {
            StorageType.INTERNAL -> File(context.filesDir, child)
            StorageType.EXTERNAL -> File(context.getExternalFilesDir(child), "")
        }
        val file = File(dir, fileName)

        if (!file.exists()) {
            Logger.debug(TAG, context.getString(R.string.log_lyrics_file_does_not_exist, file.absolutePath))
            return null
        }
        Logger.debug(TAG, context.getString(R.string.log_lyrics_loaded_from, file.absolutePath))
        val rawData = FileReader(file).use { reader ->
            reader.readText()
        }
        // The decrypt flag must match the encrypt flag used when saving. Decrypting plain JSON
        // throws and ends in null below.
        return if (decrypt) {
            decryptData(rawData)
        } else {
            rawData
        }
    } catch (e: Exception) {
        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
    }
    // A null result means the file was missing or could not be read or decrypted. Callers cannot
    // tell which.
    return null
}

/**
 * Function to save a Bitmap to a file, optionally encrypting the data.
 * The filename is automatically generated based on the provided parameters and will have a .png extension.
 * @param context The context to access storage.
 * @param from The API URL.
 * @param packageName The package name of the media player.
 * @param mediaId The media ID of the track.
 * @param title The title of the track.
 * @param artist The artist of the track.
 * @param album The album of the track.
 * @param albumArtUri The URI of the album art.
 * @param bitmap The Bitmap to save.
 * @param child The child directory path where the file will be saved.
 * @param forceOverwrite If true, the file will be overwritten if it already exists (default: false).
 * @param storageType The storage type (default: INTERNAL).
 * @param encrypt Whether to encrypt the data before saving (default: false).
 * @param format The image format (default: PNG).
 * @param quality The quality of the image (0-100, default: 100).
 */
fun saveBitmap(
    context: Context,
    from: String,
    packageName: String,
    mediaId: String,
    title: String,
    artist: String,
    album: String,
    albumArtUri: String,
    bitmap: Bitmap,
    child: String,
    forceOverwrite: Boolean = false,
    storageType: StorageType = StorageType.INTERNAL,
    encrypt: Boolean = false,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    quality: Int = 100  // 0-100, where 100 is best quality
) {
    try {
        val fileName = generateSafeFileNameBitmap(from, packageName, mediaId, title, artist, album, albumArtUri, "png")
        val dir = when (storageType) {
            StorageType.INTERNAL -> File(context.filesDir, child)
            StorageType.EXTERNAL -> File(context.getExternalFilesDir(child), "")
        }

        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)
        // An existing file is kept as is without comparing contents, so changed artwork under the
        // same name is not rewritten unless forceOverwrite is set.
        if (file.exists() && !forceOverwrite) {
            return
        }

        if (encrypt) {
            // The encrypted form is compressed image bytes, then Base64 text, then encrypted and
            // Base64-encoded again into a text file. loadBitmap undoes these steps in reverse
            // order.
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(format, quality, byteArrayOutputStream)
            val bitmapBytes = byteArrayOutputStream.toByteArray()
            val encodedBitmap = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            val encryptedData = encryptData(encodedBitmap)
            FileWriter(file).use { writer ->
                writer.write(encryptedData)
            }
        } else {
            FileOutputStream(file).use { fos ->
                bitmap.compress(format, quality, fos)
            }
        }

        Logger.debug(TAG, context.getString(R.string.log_bitmap_saved_to, file.absolutePath))
    } catch (e: Exception) {
        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
    }
}

/**
 * Function to load a Bitmap from a file, optionally decrypting the data.
 * The filename is automatically generated based on the provided parameters and will have a .png extension.
 * @param context The context to access storage.
 * @param from The API URL.
 * @param packageName The package name of the media player.
 * @param mediaId The media ID of the track.
 * @param title The title of the track.
 * @param artist The artist of the track.
 * @param album The album of the track.
 * @param albumArtUri The URI of the album art.
 * @param child The child directory path where the file is saved.
 * @param storageType The storage type (default: INTERNAL).
 * @param decrypt Whether to decrypt the data before loading (default: false).
 * @return The loaded Bitmap, or null if the file does not exist or an error occurs.
 */
fun loadBitmap(
    context: Context,
    from: String,
    packageName: String,
    mediaId: String,
    title: String,
    artist: String,
    album: String,
    albumArtUri: String,
    child: String,
    storageType: StorageType = StorageType.INTERNAL,
    decrypt: Boolean = false
): Bitmap? {
    try {
        // The file name must be generated exactly as in saveBitmap. The extension is always "png"
        // regardless of the format used to save.
        val fileName = generateSafeFileNameBitmap(from, packageName, mediaId, title, artist, album, albumArtUri, "png")
        val dir = when (storageType) {
            StorageType.INTERNAL -> File(context.filesDir, child)
            StorageType.EXTERNAL -> File(context.getExternalFilesDir(child), "")
        }
        val file = File(dir, fileName)

        if (!file.exists()) {
            Logger.debug(TAG, context.getString(R.string.log_bitmap_file_does_not_exist, file.absolutePath))
            return null
        }
        Logger.debug(TAG, context.getString(R.string.log_bitmap_loaded_from, file.absolutePath))
        return if (decrypt) {
            val encryptedData = FileReader(file).use { reader -> reader.readText() }
            val decryptedData = decryptData(encryptedData)
            val bitmapBytes = Base64.decode(decryptedData, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
        } else {
            // decodeFile returns null for data it cannot decode, such as an encrypted file read
            // with decrypt left false.
            BitmapFactory.decodeFile(file.absolutePath)
        }
    } catch (e: Exception) {
        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
    }
    return null
}

/**
 * Function to download an image from a URL and save it as a file in internal or external storage.
 *
 * @param context The context to access storage.
 * @param fileName The name of the file to save (including extension).
 * @param artworkUrl The URL of the image to download.
 * @param child The child directory path where the image will be saved.
 * @param forceOverwrite If true, the image will be overwritten if it already exists (default: false).
 * @param storageType The storage type (default: INTERNAL).
 */
fun downloadAndSaveImage(
    context: Context,
    fileName: String,
    artworkUrl: String,
    child: String,
    forceOverwrite: Boolean = false,
    storageType: StorageType = StorageType.INTERNAL
) {
    var connection: HttpURLConnection? = null
    try {
        val dir = when (storageType) {
            StorageType.INTERNAL -> File(context.filesDir, child)
            StorageType.EXTERNAL -> File(context.getExternalFilesDir(child), "")
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)
        // An existing image is reused without contacting the server.
        if (file.exists() && !forceOverwrite) {
            return
        }

        val url = URL(artworkUrl)
        connection = url.openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds.
        connection.connectTimeout = 15000 // 15 seconds
        connection.readTimeout = 15000    // 15 seconds
        connection.requestMethod = "GET"
        connection.doInput = true
        Logger.network(TAG, context.getString(R.string.log_image_downloading, artworkUrl))
        connection.connect()

        // Any non-2xx status returns before the output file is opened, so an existing file is left
        // untouched.
        if (connection.responseCode !in 200..299) {
            Logger.error(TAG, context.getString(R.string.log_failed_to_download_image, connection.responseCode.toString()))
            return
        }

        connection.inputStream.use { input ->
            try {
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            } catch (e: IOException) {
                // A copy cut short would otherwise be reused as if complete by the exists check.
                file.delete()
                throw e
            }
        }

        Logger.debug(TAG, context.getString(R.string.log_image_downloaded_and_saved_to, file.absolutePath))
    } catch (e: IOException) {
        Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
    } finally {
        // Runs on every exit path, including the early returns above.
        connection?.disconnect()
    }
}
