/*
 * Checks that BackupUtils.restoreBackupFromZip refuses a zip holding any entry that would land
 * outside filesDir. Each case zips a harmless entry ahead of one bad path. It then expects false
 * and neither file on disk, so nothing may be extracted before every entry passes.
 */
package com.fenlator.flyrics.utils

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupUtilsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call overwrites the same picked.zip in cacheDir, and every entry holds the single byte
     * 1.
     */
    private fun zipOf(vararg names: String) = File(ctx.cacheDir, "picked.zip").apply {
        ZipOutputStream(outputStream()).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
    }

    @Test
    fun restoreRefusesEntriesOutsideFilesDirAndWritesNothing() = runBlocking {
        // Up out of filesDir, and into a sibling folder whose name starts like it.
        listOf("../evil.txt", "../${ctx.filesDir.name}2/evil.txt").forEach { bad ->
            assertFalse(bad, BackupUtils.restoreBackupFromZip(ctx, Uri.fromFile(zipOf("apple_music/ok.json", bad))))
            // ok.json precedes the bad entry in the zip, yet it must not be written either.
            assertFalse(File(ctx.filesDir, "apple_music/ok.json").exists())
            assertFalse(File(ctx.filesDir, bad).exists())
        }
    }
}
