/*
 * Checks AppConfig's discovery of music apps and its disabled-app filter against packages
 * installed in Robolectric's package manager. One package is "com.spotify.music"; the other has an
 * activity that answers both a music-category main intent and an audio view intent. Both appear in
 * the full list, with "A Player" ahead of "B Player" although it was installed second. The filter
 * is then set with a lower-cased copy of the mixed-case name, and the test reads the active list,
 * the target names and the matching check.
 */
package com.fenlator.flyrics.config

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The label set as nonLocalizedLabel is what getAllMusicApps reports as the MusicApp name.
     */
    private fun install(pkg: String, label: String) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    @Test
    fun musicAppListFiltersDisabledPackagesByExactName() {
        install("com.spotify.music", "B Player") // a known player
        // The mixed-case name is what lets the filter check show that names are compared exactly.
        install("Com.Example.Player", "A Player") // a player that answers both queries
        val spm = shadowOf(ctx.packageManager)
        val c = ComponentName("Com.Example.Player", "Com.Example.Player.Main")
        spm.addActivityIfNotPresent(c)
        spm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MUSIC) })
        spm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("audio/*") })

        val a = MusicApp("A Player", "Com.Example.Player")
        assertEquals(listOf(a, MusicApp("B Player", "com.spotify.music")), AppConfig.getAllMusicApps(ctx))

        try {
            // Matched with case kept: the lower-cased name does not disable Com.Example.Player.
            AppConfig.setDisabledApps(listOf("com.example.player", "com.spotify.music"))
            AppConfig.updateMusicAppList(ctx)
            assertEquals(listOf(a), AppConfig.musicApps)
            // The target name comes back lower-cased although the package name is mixed-case.
            assertEquals(listOf("com.example.player"), AppConfig.getTargetPackageNames())
            // isMatchingApp ignores case in both the package name and the label.
            assertTrue(AppConfig.isMatchingApp("com.EXAMPLE.player", "a player"))
            // The disabled package no longer matches, even when given its exact name and label.
            assertFalse(AppConfig.isMatchingApp("com.spotify.music", "B Player"))
        } finally {
            // AppConfig is used without an instance, so its list outlives this test; clearing the
            // filter and rebuilding keeps later tests in the same process from seeing the filtered
            // list.
            AppConfig.setDisabledApps(emptyList())
            AppConfig.updateMusicAppList(ctx)
        }
    }
}
