// The start command (see README): the stub server in-process with its seed data, then MainActivity under
// Robolectric pointed at it; once the first screen is drawn it is saved as a PNG and its path printed.
package chat.inorivoice.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import chat.inorivoice.android.MainActivity
import chat.inorivoice.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets view.draw fill a real bitmap. The qualifiers fix the screen at 411×891
 * dp at xhdpi, which is twice that in pixels, 822×1782.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /**
     * An empty compose rule launches nothing itself; it finds the Compose content of the activity
     * that the scenario starts.
     */
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServer()
        val origin = server.start()
        // Both are set before the launch below, so the activity starts already pointed at the
        // stub's origin.
        System.setProperty("inori.origin", origin)
        System.setProperty("inori.downloads", origin)
        println("Stub server: $origin")
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            // The first screen is drawn once something on it can be tapped.
            ui.waitUntil(10_000) { ui.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            // Idling lets pending layout and drawing finish, so the capture is not of a half-drawn
            // frame.
            ui.waitForIdle()
            app.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; absoluteFile makes the printed
                // path usable from anywhere.
                val png = File("target/start-screen.png").absoluteFile
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("First screen: $png")
            }
        }
        server.close()
    }
}
