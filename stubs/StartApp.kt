// The start: opens the real MainActivity under Robolectric the way a user opens the app, with the
// stand-ins registered and the runtime permissions granted, lets it settle, prints the text on
// screen and writes target/start.png. Run by the README's start command only (-Dtest=StartApp);
// -Dopen=<file or link> launches it with the ACTION_VIEW intent the system would send.
package org.renlero.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = Host.setUp()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotBlank() }?.let { open ->
            val file = File(open)
            intent.setAction(Intent.ACTION_VIEW).setData(if (file.exists()) Uri.fromFile(file.absoluteFile) else Uri.parse(open))
        }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        repeat(5) { Thread.sleep(300); compose.waitForIdle() } // work off the main thread settles too
        val nodes = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        println("== on screen ==")
        nodes.forEach { node ->
            val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { ": $it" } ?: ""
            println(node.config[SemanticsProperties.Text].joinToString(" ") + field)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== screenshot: target/start.png ==")
    }
}
