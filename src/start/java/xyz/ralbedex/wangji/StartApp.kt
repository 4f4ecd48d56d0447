package xyz.ralbedex.wangji

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import xyz.ralbedex.wangji.stubs.ModelServer
import xyz.ralbedex.wangji.stubs.ShizukuStandIn
import java.io.File

/**
 * The app's start here: MainActivity under Robolectric (its host on this machine), with the
 * stand-ins from stubs/ running (the model server; Shizuku and the phone behind it) and the app
 * set up as a user sets it up: an own API key in Settings, Shizuku granted, the overlay allowed.
 * Prints the texts on screen and saves target/start.png.
 *
 *   mvn -q test -Dtest=StartApp                (home screen)
 *   mvn -q test -Dtest=StartApp -Dchat=true    (the extra chat=true: opens the chat)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        ModelServer.start(); ModelServer.pointApp()
        Prefs.setApiKey(ctx, "sk-local-stand-in")
        ShizukuStandIn.install(ctx); ShadowSettings.setCanDrawOverlays(true)
        val intent = Intent(ctx, MainActivity::class.java)
        if (System.getProperty("chat") == "true") intent.putExtra("chat", true)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        compose.mainClock.advanceTimeBy(3000)
        compose.waitForIdle()

        println("---- on screen ----")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[输入] $it") }
        }
        lateinit var decor: android.view.View
        scenario.onActivity { decor = it.window.decorView }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath} ----")
        ModelServer.stop()
    }
}
