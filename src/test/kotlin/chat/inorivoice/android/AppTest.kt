package chat.inorivoice.android

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import chat.inorivoice.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Shares the files a test makes as content:// URIs, as another app would. */
class TestFiles : ContentProvider() {
    /**
     * The map is static and shared by every provider instance, so startServer clears it to keep
     * each test's files apart.
     */
    companion object {
        const val AUTHORITY = "chat.inorivoice.test.files"
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        fun add(name: String, mime: String, bytes: ByteArray): Uri = Uri.parse("content://$AUTHORITY/$name").also { files[name] = mime to bytes }
    }
    override fun onCreate() = true
    /**
     * The type is looked up by the URI's last segment, so an unknown name gives null.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    /**
     * Returns a single row with the display name and the byte count. Projection, selection and
     * order are ignored, and getValue throws for a name that was never added.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, files.getValue(uri.lastPathSegment!!).second.size)) }
    /**
     * The bytes are copied into a temp file that is deleted on exit, and it is opened read-only
     * whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("shared", null).apply { deleteOnExit(); writeBytes(files.getValue(uri.lastPathSegment!!).second) }, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Writes are not supported: insert gives null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** What every app test shares: the stub server in-process, MainActivity pointed at it, and waits in real time. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    /**
     * The rule launches no activity itself; launch does, so a test can set up server state first.
     */
    @get:Rule val ui = createEmptyComposeRule()
    protected val server = StubServer()
    /**
     * Stays null until launch; stop closes it only if it was set.
     */
    protected var app: ActivityScenario<MainActivity>? = null
    protected val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // The view-model factory keeps the first test's Application in a static; each test's model gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots, under the first test's data directory, in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Both properties are set before any launch, so the app reads this test's origin.
        val origin = server.start()
        System.setProperty("inori.origin", origin)
        System.setProperty("inori.downloads", origin)
        // A service the last test started stays marked running in its static; each test's voice service starts anew.
        VoiceService.markStopping()
        // Cleared before the provider is registered, so no file from a previous test can be
        // resolved.
        TestFiles.files.clear()
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
    }

    @After fun stop() {
        app?.close()
        server.close()
    }

    /**
     * Any earlier scenario is closed first, so only one MainActivity is running at a time.
     */
    protected fun launch() { app?.close(); app = ActivityScenario.launch(MainActivity::class.java) }

    /** The activity's model, as the screens see it. */
    protected fun model(): InoriModel {
        var model: InoriModel? = null
        // onActivity runs on the main thread, so the model is captured into a local variable.
        // ViewModelProvider hands back the instance scoped to the activity.
        app!!.onActivity { model = ViewModelProvider(it)[InoriModel::class.java] }
        return model!!
    }

    protected fun back() { app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    // Polls in real time: compose's waitUntil moves the looper clock faster than the network replies,
    // which would run the app's own request timeouts out early. Each poll lets the main thread run first.
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        // Gives each condition 20 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 20_000
        // waitForIdle runs pending main-thread and Compose work before every check. The loop keeps
        // going while the condition is false.
        while (ui.waitForIdle().let { !condition() }) {
            check(System.currentTimeMillis() < end) { "$what never happened" }
            Thread.sleep(20)
        }
    }

    protected fun waitFor(text: String) = waitUntil("\"$text\" showing") { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    protected fun gone(text: String) = waitUntil("\"$text\" gone") { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Finds the editable field whose text matches label and replaces all of its content.
     */
    protected fun fill(label: String, text: String) = ui.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    protected fun allow(vararg permissions: String) = shadowOf(context).grantPermissions(*permissions)

    /** What the app last asked the system for; Robolectric answers no. */
    protected fun asked(): List<String> {
        var permissions = emptyList<String>()
        // Gives an empty list when the app has made no request.
        app!!.onActivity { permissions = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        return permissions
    }

    protected fun signIn(identity: String, password: String, invite: String = "") {
        waitFor("Username or email")
        ui.onNodeWithText("Username or email").performTextInput(identity)
        ui.onNodeWithText("Password").performTextInput(password)
        // An empty invite leaves its field untouched.
        if (invite.isNotEmpty()) ui.onNodeWithText("Invite code (optional)").performTextInput(invite)
        // hasClickAction picks the button rather than other text that reads "Sign in".
        ui.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    /** Starts the app and signs in as one of the seed's users (inori, yuzu, mika), waiting for the shell. */
    protected fun start(user: String = "inori") {
        launch()
        // Every seed password follows the pattern user-pass, for example yuzu-pass.
        signIn(user, "$user-pass")
        // Waits for both the sign-in form to disappear and the model to report loggedIn.
        waitUntil("sign-in") { ui.onAllNodes(hasText("Username or email")).fetchSemanticsNodes().isEmpty() && model().loggedIn }
    }

    protected fun openGeneral(user: String = "inori") {
        start(user)
        ui.onNodeWithText("general").performClick()
        // "Count me in" is one of general's messages, so seeing it means the history has loaded.
        waitFor("Count me in")
    }

    // Send is pressed through its click action: a snackbar may lie over it.
    protected fun sendButton() = ui.onNodeWithContentDescription("Send").performSemanticsAction(SemanticsActions.OnClick)

    /** Long-presses [message] and picks [action] from its sheet. */
    protected fun sheet(message: String, action: String) {
        ui.onNodeWithText(message).performTouchInput { longClick() }
        waitFor(action)
        // The sheet may need scrolling before the action can be clicked.
        ui.onNodeWithText(action).performScrollTo().performClick()
    }

    /**
     * Matches the stored HTML exactly, for example "<p>Great</p>".
     */
    protected fun stored(content: String) = server.messages.messages.filter { it.s("content") == content }

    /** Robolectric starts no service: once the app has asked for the voice service, it is started here as the system would. */
    protected fun voiceServiceStarts() {
        waitUntil("the voice service asked for") { shadowOf(context).peekNextStartedService()?.component?.className == VoiceService::class.java.name }
        // Creates the service and delivers one start command, with flags 0 and startId 1.
        Robolectric.buildService(VoiceService::class.java).create().startCommand(0, 1)
    }

    /** Signs in as inori with the microphone allowed and joins the Lounge (channel 3) from its row. */
    protected fun joinLounge() {
        start("inori")
        allow(RECORD_AUDIO)
        ui.onNodeWithText("Lounge").performClick()
        waitFor("Join")
        ui.onNodeWithText("Join").performClick()
        voiceServiceStarts()
        // Both the channel and the voice state label have to match before the join counts.
        waitUntil("joined") { model().voiceChannel == 3 && model().voiceState == "已连接 / Connected" }
    }
}
