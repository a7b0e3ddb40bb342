package chat.inorivoice.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import chat.inorivoice.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What every app test shares: the stub server in-process, MainActivity pointed at it, and waits in real time. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    protected val server = StubServer()
    protected var app: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        // The view-model factory keeps the first test's Application in a static; each test's model gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots, under the first test's data directory, in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val origin = server.start()
        System.setProperty("inori.origin", origin)
        System.setProperty("inori.downloads", origin)
    }

    @After fun stop() {
        app?.close()
        server.close()
    }

    protected fun launch() { app?.close(); app = ActivityScenario.launch(MainActivity::class.java) }

    /** The activity's model, as the screens see it. */
    protected fun model(): InoriModel {
        var model: InoriModel? = null
        app!!.onActivity { model = ViewModelProvider(it)[InoriModel::class.java] }
        return model!!
    }

    protected fun back() { app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    // Polls in real time: compose's waitUntil moves the looper clock faster than the network replies,
    // which would run the app's own request timeouts out early. Each poll lets the main thread run first.
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (ui.waitForIdle().let { !condition() }) {
            check(System.currentTimeMillis() < end) { "$what never happened" }
            Thread.sleep(20)
        }
    }

    protected fun waitFor(text: String) = waitUntil("\"$text\" showing") { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    protected fun signIn(identity: String, password: String, invite: String = "") {
        waitFor("Username or email")
        ui.onNodeWithText("Username or email").performTextInput(identity)
        ui.onNodeWithText("Password").performTextInput(password)
        if (invite.isNotEmpty()) ui.onNodeWithText("Invite code (optional)").performTextInput(invite)
        ui.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    /** Starts the app and signs in as one of the seed's users (inori, yuzu, mika), waiting for the shell. */
    protected fun start(user: String = "inori") {
        launch()
        signIn(user, "$user-pass")
        waitUntil("sign-in") { ui.onAllNodes(hasText("Username or email")).fetchSemanticsNodes().isEmpty() && model().loggedIn }
    }
}
