/*
 * Drives ChatBot inside a Robolectric activity without a Compose test rule. show sets the content
 * and stores the Compose root view, which every other helper reads, so show must run first. node
 * searches that root's semantics tree for an exact text or content description. click and type
 * invoke semantics actions directly rather than touching the screen, and each ends with settle.
 * Every wait goes through TestBackend.waitUntil, which steps the main looper while the
 * MockWebServer backend answers on its own threads.
 */
package io.github.fensano.chat_sdk

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.github.fensano.chat_sdk.TestBackend.Companion.waitUntil
import io.github.fensano.chat_sdk.internal.ui.custom.GlassTextPreviews
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The in-screen chat, ChatBot in a host's Compose content, driven through its semantics tree. */
@RunWith(RobolectricTestRunner::class)
class ChatBotComposeTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, closed again in
     * tearDown.
     */
    private val backend = TestBackend()
    /**
     * setup moves the activity through create, start and resume, so setContent has a live window
     * to attach a composition to.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val config = chatConfig {
        app(TestBackend.app)
        endpoints(backend.endpoints)
        languageFlags(mapOf("de" to "DE-flag", "en" to "EN-flag"))
    }
    /**
     * Only show assigns this, so node, await, click and type throw if they run before it.
     */
    private lateinit var root: ViewRootForTest

    @After
    fun tearDown() = backend.close()

    private fun show(content: @Composable () -> Unit) {
        host.setContent(content = content)
        // The composition attaches after setContent returns, so the looper is stepped until a
        // ViewRootForTest shows up under the decor view.
        waitUntil("compose root") { TestBackend.composeRoot(host.window.decorView) != null }
        root = TestBackend.composeRoot(host.window.decorView)!!
    }

    /**
     * Matches the first node whose Text list holds an element equal to label, or whose
     * ContentDescription list contains label exactly; partial text does not match. Returns null
     * when nothing matches.
     */
    private fun node(label: String): SemanticsNode? = root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
    }

    // The test host never draws, so layout runs here, as Compose's own test rule does it.
    private fun await(label: String) = waitUntil(label) { root.measureAndLayoutForTest(); node(label) != null }

    /** One step of the main looper, then layout, as after a frame. */
    private fun settle() = waitUntil("a frame") { root.measureAndLayoutForTest(); true }

    /**
     * Fires the node's OnClick action without a touch event, and throws if the found node has no
     * click action.
     */
    private fun click(label: String) {
        await(label)
        node(label)!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Writes into the first node that accepts SetText, so it assumes the screen has a single text
     * field.
     */
    private fun type(text: String) {
        root.semanticsOwner.getAllSemanticsNodes(true).first { it.config.contains(SemanticsActions.SetText) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /**
     * Each host callback writes into a local variable, so the test can check what reached the host
     * and how often.
     */
    @Test
    fun chatsAndHandsTheControlsToTheHost() {
        var selected: RestaurantRedirectOption? = null
        var qr = 0
        var language: String? = null
        var closed = 0
        var error: Throwable? = null
        show {
            ChatBot(
                config,
                onError = { error = it },
                onRestaurantSelected = { selected = it },
                onQrScanClick = { qr++ },
                onLanguageClick = { language = it },
                onCloseChat = { closed++ },
            )
        }
        // The chat only opens after this button; the welcome that follows is the "en" translation
        // from TestBackend.ASSISTANT, matching the app's language.
        click("Talk with the assistant")
        await("Welcome to the chat")
        type("Any pizza?")
        click("Send")
        // The default chat handler echoes the user's message, so "Any pizza?" comes back as "You
        // said: Any pizza?".
        await("You said: Any pizza?")
        click("Luigi's Pizza")
        // The option is built from the default reply's recommendation: name "Luigi's Pizza",
        // restaurant_id r1 and company_id c1.
        assertEquals(RestaurantRedirectOption("Luigi's Pizza", assistantId = "r1", companyId = "c1"), selected)

        click("Open QR scanner")
        // The language callback receives the config's language, "en".
        click("Select language")
        assertEquals(1, qr)
        assertEquals("en", language)

        // The button's label flips from "Unmute audio" to "Mute audio" once it is clicked.
        click("Unmute audio")
        await("Mute audio")

        // From here every chat call fails with 503. The wait is raised to 20 s because failed
        // calls are retried with growing delays, as ChatHttpClientTest measures.
        backend.chat = { TestBackend.json("{}", code = 503) }
        type("And sushi?")
        click("Send")
        waitUntil("onError", timeoutMs = 20_000) { error != null }
        // The status text sits in the cause's message, not in the error passed to onError.
        assertTrue(error!!.cause!!.message!!.contains("General chat failed: 503"))

        // A new conversation clears the history, so the first reply must be gone after the chat is
        // reopened.
        click("Start a new conversation")
        click("Talk with the assistant")
        await("Welcome to the chat")
        assertNull(node("You said: Any pizza?"))
        // Closing calls onCloseChat exactly once, and the screen returns to the state with a "Show
        // messages" label.
        click("Close conversation")
        assertEquals(1, closed)
        await("Show messages")
    }

    /**
     * The microphone is driven by real touch events on the Compose view, since holding a press
     * cannot be expressed as a semantics action.
     */
    @Test
    fun heldMicRecordsAndSendsTheTranscription() {
        // With the permission already granted, a press can start recording without a permission
        // prompt.
        shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val samples = TestBackend.feedMicrophone()
        show { ChatBot(config) }
        await("Press and hold to record")
        // The centre of the mic button in root coordinates, which is where both gestures are
        // dispatched.
        val mic = node("Press and hold to record")!!.boundsInRoot.center
        val view = root as View
        // Down and up share one down time, so the view reads them as a single gesture; meta state
        // is 0.
        fun touch(action: Int, down: Long) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, mic.x, mic.y, 0))

        var down = SystemClock.uptimeMillis()
        // A tap that is released at once does not record; it only shows the hint as a toast.
        touch(MotionEvent.ACTION_DOWN, down)
        touch(MotionEvent.ACTION_UP, down)
        waitUntil("hint") { ShadowToast.getTextOfLatestToast() == "Press and hold to record" }

        // A fresh down time starts a second gesture, and this one is held.
        down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down)
        await("Slide to cancel")
        // The button stays held until the fake microphone has fed more than 16,000 samples, so
        // audio has been captured before the release.
        waitUntil("audio") { samples.get() > 16_000 }
        touch(MotionEvent.ACTION_UP, down)
        // Releasing uploads the recording exactly once. The default speech-to-text answer "pizza
        // please" is shown and then sent as the chat's userMessage.
        waitUntil("upload") { backend.count("/v1/stt") == 1 }
        await("pizza please")
        assertTrue(backend.take("/v1/chat").body!!.utf8().contains("\"userMessage\":\"pizza please\""))
    }

    /**
     * In inspection mode ChatBot shows a fixed greeting and answers locally, so the server must
     * see no chat request at all.
     */
    @Test
    fun inspectionModeAnswersLocally() {
        show { CompositionLocalProvider(LocalInspectionMode provides true) { ChatBot(config) } }
        await("Hello, how can I help you today?")
        type("hi")
        click("Send")
        await("Preview reply: hi")
        assertEquals(0, backend.count("/v1/chat"))
    }

    /**
     * Renders the GlassText preview on its own and checks that its text reaches the semantics
     * tree.
     */
    @Test
    fun glassTextShowsItsText() {
        show { GlassTextPreviews.blurredTextSample() }
        await("blurred text")
    }
}
