package com.fenlator.flyrics

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.util.TypedValue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/**
 * The app's start in its host (README: the start command). Starts the stand-in servers, grants the
 * access a user would, plays a song of the stand-in's data in a player's media session, launches
 * MainActivity, lets playback time pass, then prints what the main screen and the floating window
 * show and writes screenshots to target/. Outside the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi") // a phone's density, so text sizes in sp and shifts in px relate as on a phone
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestHost.startStandIn(app)
        TestHost.grantAccess(app)
        val song = StubServer.songs.first()
        val player = TestHost.play(app, song)
        rule.activityRule.scenario.recreate() // launched again, now with access granted
        TestHost.startServices(app)

        val window = checkNotNull(TestHost.floatingView(app)) { "no floating window" }
        val source = window.findViewById<TextView>(R.id.sourceNameTextView)
        TestHost.waitFor { source.text.isNotBlank() && source.text != "No Source" }
        for (positionMs in listOf(2_000L, 7_000L)) {
            TestHost.setPosition(player, positionMs)
            TestHost.waitFor(1_000) { false }
        }

        println("== Main screen")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
        println("== Floating window")
        listOf(R.id.titleTextView, R.id.artistTextView, R.id.sourceNameTextView, R.id.positionTextView,
            R.id.durationTextView, R.id.offsetTextView).forEach { id ->
            println("  ${app.resources.getResourceEntryName(id)}: ${window.findViewById<TextView>(id).text}")
        }
        val lines = window.findViewById<ViewGroup>(R.id.lyricsContainer)
        println("  lyrics (> marks the current line):")
        val highlightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            PreferencesManager.getLyricsConfig(app).textSizeHighlight, app.resources.displayMetrics)
        (0 until lines.childCount).map { lines.getChildAt(it) }.filterIsInstance<TextView>().forEach {
            println("    ${if (it.textSize == highlightPx) ">" else " "} ${it.text}")
        }
        rule.activityRule.scenario.onActivity { screenshot(it.window.decorView, "main-screen.png") }
        screenshot(window, "floating-window.png")
        StubServer.stop()
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/$name")
    }
}
