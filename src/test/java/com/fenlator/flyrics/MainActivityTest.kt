/*
 * Exercises MainActivity end to end under Robolectric: the permission dialogs at start-up and the
 * settings screens they open, bottom-bar navigation and Back, starting and stopping
 * FloatingWindowService and following its status broadcast, backup into a picked folder and
 * restore from a zip, and the update check against StubServer. returnResult fakes the result of a
 * system screen by answering the last request started for a result. waitFor idles the main looper
 * until asynchronous work shows its outcome. TreeProvider backs the picked folder, so a backup
 * ends up as plain files in a test directory.
 */
package com.fenlator.flyrics

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Stand-in for the documents provider behind the folder the picker returns: documents are files in [dir]. */
class TreeProvider : ContentProvider() {
    /**
     * Settings live in the companion because Robolectric.setupContentProvider creates the
     * instance; the test reaches them only through static state. dir must be assigned before call
     * runs, or the lateinit read throws.
     */
    companion object {
        const val AUTHORITY = "test.documents"
        lateinit var dir: File
        /** A full disk: writes to a new document fail. */
        var full = false
    }
    /**
     * Treats every call alike, ignoring method and arg, as creating a document named by
     * COLUMN_DISPLAY_NAME under the tree in EXTRA_URI. It registers a stream supplier for the new
     * document URI, so a later write to that URI reaches the matching file in dir. extras must be
     * non-null and carry both keys, or the !! throws.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val file = File(dir, extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!)
        val doc = DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable(DocumentsContract.EXTRA_URI), file.name)
        // Robolectric can't close a provider's file descriptor here, so the document's stream is handed over directly.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(doc) {
            // When full, every single-byte write throws; OutputStream's array writes go through
            // write(Int), so they fail too, on the first byte.
            if (full) object : OutputStream() { override fun write(b: Int) = throw IOException("No space left") } else file.outputStream()
        }
        // The caller reads the created document's URI back from EXTRA_URI in the returned Bundle.
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, doc) }
    }
    /**
     * Only call does any work; the remaining provider operations return null or zero.
     */
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    /**
     * Runs everything queued on the main looper, so posted work, broadcasts, dialogs and toasts
     * take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 5 s and idles the looper on each round, because results produced
     * elsewhere only appear once their main-thread work runs. The final assertion reports what if
     * the condition still fails.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(what, cond())
    }

    /**
     * Searches the unmerged tree so a label inside a merged clickable, such as the floating
     * button's Show or Hide, is found as its own node.
     */
    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    /** Delivers a result to the activity for the request it last started, as the system would on return. */
    private fun returnResult(action: String, data: Intent? = null): Intent {
        // Takes the most recent start-for-result off Robolectric's record, so each call consumes
        // one request. The action check fails early if a different screen was launched. The result
        // is always RESULT_OK.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, data)
        idle()
        return request
    }

    /**
     * Works only for platform AlertDialogs; any other Dialog fails the cast.
     */
    private fun title(d: android.app.Dialog) = shadowOf(d as AlertDialog).title.toString()

    @Test
    fun startUpAsksForAccessCreatesFoldersAndChannel() {
        val dialogs = ShadowDialog.getShownDialogs()
        // Both dialogs are shown at start-up, overlay first, in this order.
        assertEquals(listOf("Overlay permission", "Notification access"), dialogs.map { title(it) })

        // Overlay settings left without granting: a toast says so and nothing starts.
        (dialogs[0] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // RESULT_OK comes back while overlays are still not allowed, and the toast still appears.
        // The activity therefore checks the permission itself rather than trusting the result
        // code.
        val overlay = returnResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // The request targets this app's own package through a package: URI.
        assertEquals("package:com.fenlator.flyrics", overlay.dataString)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.overlay_permission_required)))
        // No service has started, because overlays are still denied.
        assertNull(shadowOf(app).nextStartedService)

        // Notification access granted in the settings: the toast confirms it.
        (dialogs[1] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Writing this secure setting is what counts as granting listener access. The value is a
        // colon-separated list of components with this app's listener second, so the check must
        // look beyond the first entry.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "com.other/.L:com.fenlator.flyrics/com.fenlator.flyrics.MediaNotificationListenerService")
        returnResult("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        assertTrue(ShadowToast.showedToast(app.getString(R.string.notification_listener_permission_enabled)))

        // Start-up creates these five data folders under filesDir; the backup test later expects
        // the same five in the zip.
        listOf("artworks", "apple_music", "petitlyrics", "musixmatch", "utaten")
            .forEach { assertTrue(it, File(app.filesDir, it).isDirectory) }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(NotificationUtils.CHANNEL_ID))

        // Launched again with both granted: no dialogs, the floating window starts at once.
        ShadowSettings.setCanDrawOverlays(true)
        // Cleared so that only dialogs from the recreated activity are counted.
        ShadowDialog.reset()
        // Runs start-up again. Overlays are now allowed, and listener access is still in secure
        // settings from above.
        rule.activityRule.scenario.recreate()
        idle()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        // With both permissions in place, the service starts during launch without any tap.
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        rule.onNodeWithText("Hide", useUnmergedTree = true).assertExists()
    }

    @Test
    fun bottomBarNavigatesAndBackReturnsHome() {
        // Back from a tab returns to Home, recognised by the Flyrics title.
        click("Settings")
        rule.onNodeWithText("Lyrics sources").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Lyrics sources").assertDoesNotExist()
        rule.onNodeWithText("Flyrics").assertExists()

        click("Logs")
        rule.onNodeWithText("Show filters").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Show filters").assertDoesNotExist()

        click("Settings")
        // The top bar's Back icon has the same effect as the system Back.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Flyrics").assertExists()

        // On Home, Back is not taken by the screen: the activity finishes.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // isFinishing shows the Back press reached the activity itself.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun fabShowsAndHidesFloatingWindowAndFollowsStatusBroadcast() {
        // Overlays not allowed: Show goes to the overlay settings; granted there, the service starts.
        click("Show")
        // Granted before the result returns, so the result handler sees the permission and starts
        // the service.
        ShadowSettings.setCanDrawOverlays(true)
        returnResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        click("Hide")
        // Hide stops the same service, flips the label back to Show and toasts.
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        rule.onNodeWithText("Show", useUnmergedTree = true).assertExists()
        assertEquals(app.getString(R.string.floating_window_closed), ShadowToast.getTextOfLatestToast())

        // Sends the status broadcast limited to this app by setPackage, with the running state in
        // the boolean extra status, then idles so it is delivered.
        fun status(running: Boolean) {
            app.sendBroadcast(Intent("com.fenlator.flyrics.FLOATING_WINDOW_STATUS")
                .setPackage(app.packageName).putExtra("status", running))
            idle()
        }
        // No button is pressed here; the label and toast change only because of the broadcast.
        status(true)
        rule.onNodeWithText("Hide", useUnmergedTree = true).assertExists()
        assertEquals(app.getString(R.string.floating_window_running), ShadowToast.getTextOfLatestToast())
        status(false) // stopped on its own
        rule.onNodeWithText("Show", useUnmergedTree = true).assertExists()
        // Overlays are still allowed from above, so Show now starts the service directly, without
        // a settings detour.
        click("Show")
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        rule.onNodeWithText("Hide", useUnmergedTree = true).assertExists()
        click("Hide")
    }

    @Test
    fun backupWritesZipOfDataFoldersIntoPickedFolder() {
        // dir is set before the provider is registered and before any call can reach it.
        TreeProvider.dir = File(app.cacheDir, "picked").apply { mkdirs() }
        // Registers TreeProvider under its authority, so resolver calls on test.documents URIs go
        // to it.
        Robolectric.setupContentProvider(TreeProvider::class.java, TreeProvider.AUTHORITY)
        // One real file gives the zip a file entry. The other, empty folders can only appear as
        // directory entries.
        File(app.filesDir, "apple_music/song.json").writeText("{}")

        click("Backup")
        // A tree URI with document id root stands for the folder the user picks.
        val tree = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "root")
        returnResult(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))
        // The backup finishes asynchronously, so the test waits for its toast instead of asserting
        // at once.
        waitFor("backup toast") { ShadowToast.showedToast(app.getString(R.string.backup_success)) }

        // single() requires exactly one document written into the picked folder.
        val zip = TreeProvider.dir.listFiles()!!.single()
        // The name must be Backup_ followed by eight digits, an underscore, six digits and .zip.
        assertTrue(zip.name, zip.name.matches(Regex("Backup_\\d{8}_\\d{6}\\.zip")))
        val names = java.util.zip.ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), "apple_music/song.json" in names)
        // Empty folders are stored as directory entries, whose names end in a slash.
        listOf("artworks/", "petitlyrics/", "musixmatch/", "utaten/").forEach { assertTrue(it, it in names) }

        // A failed write says so, and leaves no temporary zip behind.
        TreeProvider.full = true
        click("Backup")
        returnResult(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))
        waitFor("backup failed toast") { ShadowToast.showedToast(app.getString(R.string.backup_failed)) }
        // Reset before the last assertion, because the static flag would otherwise stay on for
        // later tests in the same process.
        TreeProvider.full = false
        // Only names starting with Backup_ are checked, so the picked folder itself in cacheDir
        // doesn't count.
        assertEquals(listOf<String>(), app.cacheDir.list()!!.filter { it.startsWith("Backup_") })
    }

    @Test
    fun restoreExtractsPickedZipIntoDataFolders() {
        // The zip holds a single entry, and the folder is deleted first, so the restore has to
        // recreate apple_music itself.
        val zip = File(app.cacheDir, "picked.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("apple_music/song.json")); it.write("restored".toByteArray()); it.closeEntry()
        }
        File(app.filesDir, "apple_music").deleteRecursively()

        click("Restore")
        // The request must limit the picker to application/zip. The answer is a plain file URI to
        // the prepared zip.
        val request = returnResult(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(zip)))
        assertEquals(listOf("application/zip"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        waitFor("restore toast") { ShadowToast.showedToast(app.getString(R.string.restore_success)) }
        // The content read back proves the entry was extracted, not just the folder made.
        assertEquals("restored", File(app.filesDir, "apple_music/song.json").readText())
    }

    /** Clicks "Check for updates" and returns the dialog title or the toast that answers. */
    private fun checkForUpdate(): String {
        // Both shadows are reset so an answer left from an earlier check can't satisfy the wait.
        ShadowToast.reset()
        ShadowDialog.reset()
        click("Check for updates")
        waitFor("update answer") { ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null }
        // A dialog wins over a toast; its title is returned, otherwise the latest toast text.
        return ShadowDialog.getLatestDialog()?.let { title(it) } ?: ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun updateCheckOffersNewerVersionSaysUpToDateOrFailed() {
        // start returns the base URL, used below to check the download link and later to aim at a
        // stopped server.
        val base = StubServer.start()
        try {
            StubServer.updateVersion = "99.0.0"
            assertEquals("Update available", checkForUpdate())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
            // Worked: the positive button opens ACTION_VIEW on base/download/flyrics-99.0.0.apk,
            // built from the offered version.
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("$base/download/flyrics-99.0.0.apk", view.dataString)

            // 1.0 is not newer than the installed versionName, so a toast answers instead of a
            // dialog.
            StubServer.updateVersion = "1.0"
            assertEquals(app.getString(R.string.app_up_to_date), checkForUpdate())
        } finally {
            // Stopped in finally so the server can't outlive a failed assertion.
            StubServer.stop()
        }
        System.setProperty("flyrics.updateServerUrl", base) // nothing listens there any more
        try {
            assertEquals(app.getString(R.string.update_check_failed), checkForUpdate())
        } finally {
            // Cleared in finally so later tests use the default update address.
            System.clearProperty("flyrics.updateServerUrl")
        }
    }

    @Test
    fun versionComparisonIsNumericPerPart() {
        StubServer.start()
        // The shadow's mutable PackageInfo lets each case change the installed versionName before
        // the check.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val newer = "Update available"
        val same = app.getString(R.string.app_up_to_date)
        try {
            // Worked: 1.10 beats 1.2 because 10 > 2 numerically, and 1.9 does not beat 1.10. A
            // missing part equals zero, so 1.2 and 1.2.0 are the same either way round. 2.0 beats
            // 1.99.99 on the first part. In 1.x, the non-numeric part ranks below 1, so 1.1 is
            // newer. Equal or older versions both answer up to date.
            listOf(
                Triple("1.2", "1.10", newer), Triple("1.10", "1.9", same), Triple("1.2", "1.2.0", same),
                Triple("1.2.0", "1.2", same), Triple("1.2", "1.2.1", newer), Triple("2.0", "1.99.99", same),
                Triple("1.x", "1.1", newer)
            ).forEach { (current, latest, expected) ->
                info.versionName = current
                StubServer.updateVersion = latest
                // The message names the case, so a failure shows which pair broke.
                assertEquals("$current -> $latest", expected, checkForUpdate())
            }
        } finally {
            StubServer.stop()
        }
    }
}
