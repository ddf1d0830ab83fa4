/*
 * Hosts the app's single Compose screen and connects its buttons to the floating-window service,
 * ZIP backup and restore, and an update check. On create it asks for overlay and
 * notification-listener permission through dialogs and starts the service if overlays are already
 * allowed. It also makes sure the five data directories exist. One Compose state flag records
 * whether the service runs; it is set when this activity starts or stops the service and also from
 * status broadcasts. Settings screens and document pickers go through activity-result launchers,
 * and each callback re-checks the real state. The update check fetches JSON on the IO dispatcher,
 * compares dotted versions and offers a browser download.
 */
package com.fenlator.flyrics

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.fenlator.flyrics.config.Config
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.ui.theme.MainScreen
import com.fenlator.flyrics.utils.BackupUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {
    private var isFloatingWindowReceiverRegistered = false

    /**
     * Compose state read inside setContent, so every write from service start or stop or from the
     * broadcast recomposes MainScreen with the new toggle value.
     */
    private val isFloatingWindowRunning = mutableStateOf(false)

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Ignores any other action; a status broadcast missing the boolean "status" extra is read as
     * not running.
     */
    private val floatingWindowReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.fenlator.flyrics.FLOATING_WINDOW_STATUS") {
                val isRunning = intent.getBooleanExtra("status", false)
                isFloatingWindowRunning.value = isRunning
            }
        }
    }

    /**
     * The result code is ignored: the callback re-checks canDrawOverlays and starts the service
     * only if the user actually granted the permission on the settings screen.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(
                this,
                getString(R.string.overlay_permission_required),
                Toast.LENGTH_LONG
            ).show()
        } else {
            startFloatingWindowService()
        }
    }

    /**
     * Same pattern for the notification-listener settings screen: the callback re-reads the
     * enabled listener list instead of trusting the result, and only reports the outcome with a
     * toast and a log line.
     */
    private val notificationListenerPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (!isNotificationListenerEnabled()) {
            Toast.makeText(
                this,
                getString(R.string.notification_listener_permission_required),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.notification_listener_permission_enabled),
                Toast.LENGTH_SHORT
            ).show()
            Logger.debug(TAG, getString(R.string.notification_listener_permission_enabled))
        }
    }

    // ZIP保存用のディレクトリピッカーを設定
    private val backupDirectoryPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let {
            // A null uri means the picker was cancelled and nothing happens; fromTreeUri can also
            // yield null, and the let on directory then skips the backup without any message.
            val directory = DocumentFile.fromTreeUri(this, it)
            // Must list the same folders onCreate creates; a data folder added to only one of the
            // two lists is either never created or never backed up.
            val dataDirectories = listOf(
                File(filesDir, "artworks"),
                File(filesDir, "apple_music"),
                File(filesDir, "petitlyrics"),
                File(filesDir, "musixmatch"),
                File(filesDir, "utaten")
            )
            directory?.let { targetDir ->
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so the toasts below run on the main thread and the
                    // job is cancelled if the activity is destroyed mid-backup; BackupUtils
                    // reports the outcome only as a boolean.
                    val success = BackupUtils.backupDataAsZip(this@MainActivity, dataDirectories, targetDir)
                    if (success) {
                        Toast.makeText(this@MainActivity, getString(R.string.backup_success), Toast.LENGTH_LONG).show()
                        Logger.debug(TAG, getString(R.string.log_backup_completed, targetDir.uri.toString()))
                    } else {
                        Toast.makeText(this@MainActivity, getString(R.string.backup_failed), Toast.LENGTH_LONG).show()
                        Logger.error(TAG, getString(R.string.log_backup_failed))
                    }
                }
            }
        }
    }

    // ZIP選択用のドキュメントピッカーを設定
    private val restoreBackupFilePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            // Keeps read access to the chosen ZIP across restarts, taken before the restore
            // coroutine starts.
            contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            lifecycleScope.launch {
                // A false result only produces a toast and an error log; nothing is retried or
                // rolled back here.
                val success = BackupUtils.restoreBackupFromZip(this@MainActivity, it)
                if (success) {
                    Toast.makeText(this@MainActivity, getString(R.string.restore_success), Toast.LENGTH_SHORT).show()
                    Logger.debug(TAG, getString(R.string.log_restore_completed, it.toString()))
                } else {
                    Toast.makeText(this@MainActivity, getString(R.string.restore_failed), Toast.LENGTH_LONG).show()
                    Logger.error(TAG, getString(R.string.log_restore_failed))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.debug(TAG, getString(R.string.log_on_create_called))

        // Without overlay permission, the dialog leads to settings and overlayPermissionLauncher
        // starts the service on return; with it, the service starts immediately.
        if (!Settings.canDrawOverlays(this)) {
            requestOverlayPermission()
        } else {
            startFloatingWindowService()
            isFloatingWindowRunning.value = true
        }

        // Only asks when no enabled listener belongs to this package; both permission dialogs can
        // be shown in the same onCreate.
        if (!isNotificationListenerEnabled()) {
            requestNotificationListenerPermission()
        }

        NotificationUtils.createNotificationChannel(this)

        // MainScreen gets the flag as a plain Boolean read during composition, so each change to
        // isFloatingWindowRunning redraws the toggle.
        setContent {
            MainScreen(
                onBackupClicked = { openBackupDirectoryPicker() },
                onRestoreBackupClicked = { openRestoreBackupFilePicker() },
                isFloatingWindowRunning = isFloatingWindowRunning.value,
                onToggleFloatingWindow = { toggleFloatingWindow() },
                onCheckUpdateClicked = { checkForUpdates() }
            )
        }

        // The registered flag turns repeat calls into no-ops; onDestroy reverses this
        // registration.
        registerFloatingWindowReceiver()

        // Ensure necessary directories are created
        val directories = listOf(
            File(filesDir, "artworks"),
            File(filesDir, "apple_music"),
            File(filesDir, "petitlyrics"),
            File(filesDir, "musixmatch"),
            File(filesDir, "utaten")
        )
        // Existing directories are left alone; a failed mkdirs is only logged, so code that writes
        // into that folder later must cope with it missing.
        for (dir in directories) {
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    Logger.debug(TAG, getString(R.string.log_created_directory, dir.absolutePath))
                } else {
                    Logger.error(TAG, getString(R.string.log_failed_to_create_directory, dir.absolutePath))
                }
            }
        }
    }

    /**
     * Unregisters before super.onDestroy so the receiver, which writes this activity's state,
     * stops getting broadcasts when the activity goes away.
     */
    override fun onDestroy() {
        unregisterFloatingWindowReceiver()
        super.onDestroy()
    }

    /**
     * The flag blocks a second registration; RECEIVER_NOT_EXPORTED means broadcasts sent by other
     * apps are not delivered to this receiver.
     */
    private fun registerFloatingWindowReceiver() {
        if (isFloatingWindowReceiverRegistered) return
        val filter = IntentFilter("com.fenlator.flyrics.FLOATING_WINDOW_STATUS")
        ContextCompat.registerReceiver(this, floatingWindowReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        isFloatingWindowReceiverRegistered = true
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the flag check stops that when registration never ran.
     */
    private fun unregisterFloatingWindowReceiver() {
        if (!isFloatingWindowReceiverRegistered) return
        unregisterReceiver(floatingWindowReceiver)
        isFloatingWindowReceiverRegistered = false
    }

    /**
     * Sets the flag as soon as startService returns, without waiting for a status broadcast; a
     * later broadcast can still overwrite it.
     */
    private fun startFloatingWindowService() {
        val serviceIntent = Intent(this, FloatingWindowService::class.java)
        startService(serviceIntent)
        Logger.debug(TAG, getString(R.string.log_floating_window_service_started))
        isFloatingWindowRunning.value = true
    }

    private fun stopFloatingWindowService() {
        val serviceIntent = Intent(this, FloatingWindowService::class.java)
        stopService(serviceIntent)
        Logger.debug(TAG, getString(R.string.log_floating_window_service_stopped))
        isFloatingWindowRunning.value = false
    }

    /**
     * Decides from the UI flag rather than querying the service: running means stop; otherwise
     * start, first sending the user to overlay settings if permission is missing, in which case
     * overlayPermissionLauncher starts the service afterwards.
     */
    private fun toggleFloatingWindow() {
        if (isFloatingWindowRunning.value) {
            stopFloatingWindowService()
        } else {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                overlayPermissionLauncher.launch(intent)
            } else {
                startFloatingWindowService()
            }
        }
    }

    private fun openBackupDirectoryPicker() {
        // Passing null opens the folder picker at its default location.
        backupDirectoryPickerLauncher.launch(null)
    }

    private fun openRestoreBackupFilePicker() {
        // Limits the picker to documents with the application/zip MIME type.
        restoreBackupFilePickerLauncher.launch(arrayOf("application/zip"))
    }

    /**
     * The secure setting holds colon-separated flattened component names, for example
     * "a/a.X:b/b.Y"; any entry whose package equals this app's counts as enabled, whatever
     * component it names. Entries that fail to unflatten are skipped, and a null or empty setting
     * means not enabled.
     */
    private fun isNotificationListenerEnabled(): Boolean {
        val enabledListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        if (enabledListeners.isNullOrEmpty()) {
            return false
        }
        val componentNames = enabledListeners.split(":")
        for (componentNameString in componentNames) {
            val componentName = ComponentName.unflattenFromString(componentNameString)
            if (componentName != null && componentName.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Cancel just dismisses; the user is asked again only on the next onCreate, or through
     * settings when turning the floating window on.
     */
    private fun requestOverlayPermission() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.overlay_permission_title))
            .setMessage(getString(R.string.overlay_permission_message))
            .setPositiveButton(getString(R.string.allow)) { _, _ ->
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                overlayPermissionLauncher.launch(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * The settings screen is opened by its action string; the launcher callback decides which
     * toast the user sees.
     */
    private fun requestNotificationListenerPermission() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.notification_permission_title))
            .setMessage(getString(R.string.notification_permission_message))
            .setPositiveButton(getString(R.string.allow)) { _, _ ->
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                notificationListenerPermissionLauncher.launch(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun checkForUpdates() {
        // fetchUpdateInfo switches to the IO dispatcher and back, so the toasts and dialog here
        // run on the main thread. Any connection, HTTP-status or JSON failure lands in the catch
        // and shows the same failure toast; a null versionName also counts as failure.
        lifecycleScope.launch {
            try {
                val updateInfo = fetchUpdateInfo()
                val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
                if (currentVersion == null) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.update_check_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }
                val latestVersion = updateInfo.version

                if (isNewerVersion(currentVersion, latestVersion)) {
                    showUpdateDialog(latestVersion, updateInfo.downloadUrl)
                } else {
                    Logger.debug(TAG, "Skip: This App($currentVersion), Latest App($latestVersion)")
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.app_up_to_date),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Logger.error(TAG, getString(R.string.log_exception_occurred, e.message))
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.update_check_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Both timeouts are 5000 ms. A status other than 200 throws, and the JSON must contain string
     * fields "version" and "url"; url is a path appended to the server base, so "/files/app.apk"
     * becomes UPDATE_SERVER_URL followed by "/files/app.apk". The connection is closed in finally
     * on success and failure alike.
     */
    private suspend fun fetchUpdateInfo(): UpdateInfo = withContext(Dispatchers.IO) {
        val requestUrl = URL("${Config.UPDATE_SERVER_URL}/api/apk-info")
        val connection = requestUrl.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        val message = getString(R.string.check_update)
        Logger.network(TAG, getString(R.string.network_request_message, message, requestUrl))
        NotificationUtils.showNotificationWithTitleAndMessage(this@MainActivity,
            getString(R.string.notification_network_activity, message),
            message
        )
        try {
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception(getString(R.string.log_lyrics_api_failed, connection.responseCode))
            }

            connection.inputStream.bufferedReader().use {
                val responseData = it.readText()

                Logger.debug(TAG, "Latest App: $responseData")

                val jsonObject = JSONObject(responseData)
                val latestVersion = jsonObject.getString("version")
                val downloadUrl = "${Config.UPDATE_SERVER_URL}${jsonObject.getString("url")}"

                UpdateInfo(latestVersion, downloadUrl)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Compares dot-separated numbers left to right, padding the shorter list with zeros and
     * reading non-numeric parts as 0. "1.2" against "1.10" gives [1,2] and [1,10], so newer; "1.2"
     * against "1.2.0" is equal, so not newer; a latest of "1.3-beta" parses as [1,0] and is not
     * newer than "1.2".
     */
    private fun isNewerVersion(currentVersion: String, latestVersion: String): Boolean {
        val currentParts = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val latestParts = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }

        val maxLength = maxOf(currentParts.size, latestParts.size)

        for (i in 0 until maxLength) {
            val currentPart = currentParts.getOrNull(i) ?: 0
            val latestPart = latestParts.getOrNull(i) ?: 0

            if (latestPart > currentPart) {
                return true
            } else if (latestPart < currentPart) {
                return false
            }
        }
        return false
    }

    /**
     * The download only happens in the browser; choosing later just dismisses the dialog.
     */
    private fun showUpdateDialog(version: String, downloadUrl: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_available))
            .setMessage(getString(R.string.update_message, version))
            .setPositiveButton(getString(R.string.open_in_browser)) { _, _ ->
                openUrlInBrowser(downloadUrl)
            }
            .setNegativeButton(getString(R.string.later), null)
            .show()
    }

    /**
     * Any failure to start the view intent, such as no app handling the URL, is logged and
     * reported with the update-failed toast.
     */
    private fun openUrlInBrowser(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Logger.error(TAG, getString(R.string.log_exception_occurred, e.message))
            Toast.makeText(
                this,
                getString(R.string.update_check_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Holds the latest version string and the absolute download URL built in fetchUpdateInfo.
     */
    data class UpdateInfo(val version: String, val downloadUrl: String)
}
