package xyz.ralbedex.wangji

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import xyz.ralbedex.wangji.stubs.ModelServer
import java.io.File
import java.time.Duration

/**
 * The app's start here: MainActivity under Robolectric (its host on this machine), with the model
 * stand-in from stubs/ running and an own API key set as a user would set it in Settings.
 * Prints the texts on screen and saves target/start.png.
 *
 *   mvn -q test -Dtest=StartApp                (home screen)
 *   mvn -q test -Dtest=StartApp -Dchat=true    (the extra chat=true: opens the chat)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        ModelServer.start(); ModelServer.pointApp()
        Prefs.setApiKey(ctx, "sk-local-stand-in")
        val intent = Intent(ctx, MainActivity::class.java)
        if (System.getProperty("chat") == "true") intent.putExtra("chat", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        println("---- on screen ----")
        for (t in texts(activity.window.decorView)) println(t)
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath} ----")
        ModelServer.stop()
    }

    /** Every text the Compose semantics tree holds, in tree order. */
    private fun texts(v: View): List<String> = when {
        v is RootForTest -> v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
