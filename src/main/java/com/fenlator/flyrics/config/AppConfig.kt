/*
 * Keeps the music player apps that the rest of the code matches against. updateMusicAppList
 * gathers installed apps from two intent queries plus a fixed package list, then removes any
 * package passed to setDisabledApps, so setDisabledApps must run first for that exclusion to
 * apply. The lookup methods read only musicApps, which stays empty until updateMusicAppList has
 * run.
 */
package com.fenlator.flyrics.config

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object AppConfig {
    var musicApps: List<MusicApp> = listOf()

    private var DisabledApps: MutableList<String> = mutableListOf()

    fun setDisabledApps(newDisabledApps: List<String>) {
        DisabledApps = newDisabledApps.toMutableList() // Listで受け取った値をMutableListに変換
    }

    private val knownMusicApps: List<String> = listOf(
        "com.apple.android.music",
        "com.spotify.music",
        "com.alphainventor.filemanager",
        "com.amazon.mp3",
        "com.google.android.music",
        "com.sec.android.app.music",
        "com.google.android.apps.youtube.music",
        "jp.linecorp.linemusic.android",
        "com.soundcloud.android",
        "com.pandora.android",
        "deezer.android.app",
        "code.name.monkey.retromusic",
        "app.symfonik.music.player",
        "com.cappielloantonio.notquitemy.tempo",
        "com.eddyizm.tempus",
        "com.eddyizm.degoogled.tempus"
    )

    fun getAllMusicApps(context: Context): List<MusicApp> {
        val packageManager = context.packageManager
        val musicApps = mutableSetOf<MusicApp>()

        // ACTION_MAIN category APP_MUSIC で音楽アプリを取得
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_APP_MUSIC)
        }
        val apps = packageManager.queryIntentActivities(intent, 0)
        apps.forEach { app ->
            val appName = app.loadLabel(packageManager).toString()
            val packageName = app.activityInfo.packageName
            musicApps.add(MusicApp(appName, packageName))
        }

        // ACTION_VIEW で audio/* をサポートするアプリを取得
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            type = "audio/*"
        }
        val viewApps = packageManager.queryIntentActivities(viewIntent, 0)
        viewApps.forEach { app ->
            val appName = app.loadLabel(packageManager).toString()
            val packageName = app.activityInfo.packageName
            musicApps.add(MusicApp(appName, packageName))
        }

        // 既知の音楽アプリを直接追加
        knownMusicApps.forEach { packageName ->
            try {
                // Throws NameNotFoundException for a package that is not installed, and the catch
                // skips it, so only installed known apps are added.
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                val appName = appInfo.loadLabel(packageManager).toString()
                musicApps.add(MusicApp(appName, packageName))
            } catch (e: PackageManager.NameNotFoundException) {
                // パッケージが存在しない場合は無視
            }
        }

        // Sorts by label with case-sensitive String ordering, so uppercase labels come before
        // lowercase ones.
        return musicApps.sortedBy { it.appName }
    }

    fun updateMusicAppList(context: Context) {
        val fullAppList = getAllMusicApps(context)
        // Package names must match exactly and case-sensitively, and a changed disabled list has
        // no effect until this runs again.
        musicApps = fullAppList.filterNot { it.packageName in DisabledApps }
    }

    // target にしたいアプリ名のリストからパッケージ名を取得する関数
    fun getTargetPackageNames(): List<String> {
        // The names come back lowercased, so callers must lowercase their input before comparing.
        return musicApps.map { it.packageName.lowercase() }
    }

    // AppConfigにおいて、appNameからMusicAppを取得する関数
    fun getMusicAppByName(name: String): MusicApp {
        // Matches the label ignoring case; when nothing matches, the returned app's package is the
        // literal "fallback".
        return musicApps.find { it.appName.equals(name, ignoreCase = true) }
            ?: MusicApp(name, "fallback")
    }

    /**
     * ("com.Spotify.music", "spotify") returns true when an app labelled "Spotify" has the package
     * com.spotify.music.
     */
    fun isMatchingApp(inputPackageName: String, appName: String): Boolean {
        // 入力されたパッケージ名を小文字に変換
        val inputLower = inputPackageName.lowercase()
        // 比較対象のMusicAppを取得し、そのパッケージ名も小文字に
        val appPackageLower = getMusicAppByName(appName).packageName.lowercase()
        // 同じなら true、違えば false を返す
        return inputLower == appPackageLower
    }
}
