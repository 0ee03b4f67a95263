/*
 * Robolectric tests that drive ChatActivity end to end against a TestBackend. Each test starts the
 * chat through launch(), waits with waitUntil for state that arrives asynchronously, then checks
 * views, dialogs, toasts and the HTTP requests the backend recorded. backend.take reads a recorded
 * request for a path, and backend.count gives how many requests reached it. The backend is closed
 * after every test, so no test sees another's requests.
 */
package io.github.fensano.chat_sdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import io.github.fensano.chat_sdk.TestBackend.Companion.waitUntil
import io.github.fensano.chat_sdk.databinding.RtcsRowMessageAssistantBinding
import io.github.fensano.chat_sdk.internal.ui.chat.view.ChatActivity
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The full-screen chat as a host opens it with ChatBotService.startChat, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = backend.close()

    /**
     * The host is a plain ComponentActivity because startChat needs an activity to start from. The
     * intent it fires is read back from the host's shadow and handed to a real ChatActivity
     * controller, so the chat runs with exactly the intent startChat built.
     */
    private fun launch(drawableRes: DrawableRes? = null): ActivityController<ChatActivity> {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ChatBotService.startChat(host, TestBackend.app, backend.endpoints, drawableRes = drawableRes)
        val intent: Intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
    }

    private fun ChatActivity.rowTexts() = TestBackend.rowTexts(binding.recyclerMessages)

    /**
     * Position 1 is the first row after the user's own message, which in the audio test is the
     * assistant reply. The !! throws if that row has not been laid out yet, so call this only
     * after a waitUntil.
     */
    private fun ChatActivity.playControl() = RtcsRowMessageAssistantBinding.bind(
        binding.recyclerMessages.findViewHolderForAdapterPosition(1)!!.itemView,
    ).ivPlaySound

    /**
     * The root view stays GONE while the loading steps show, as the first test asserts, so VISIBLE
     * means loading has finished.
     */
    private fun ChatActivity.ready() = waitUntil("chat shown") { binding.root.visibility == View.VISIBLE }

    /**
     * Nothing here waits, so callers poll with waitUntil for the outcome of a send.
     */
    private fun ChatActivity.send(text: String) {
        binding.etMessage.setText(text)
        binding.btnSend.performClick()
    }

    @Test
    fun opensWithLoadingStepsThenShowsTheChat() {
        // The latch holds back the assistant response, which keeps the loading view on screen
        // until countDown. Without it, loading could finish before the test checks the
        // intermediate step.
        val release = CountDownLatch(1)
        backend.assistant = { release.await(); TestBackend.json(TestBackend.ASSISTANT) }
        val activity = launch(DrawableRes(botHeroImage = R.drawable.rtcs_preview_hero)).get()

        waitUntil("loading step") {
            // The step text is read as child 2 of loadingView, so this breaks if the loading
            // layout's child order changes.
            activity.loadingView!!.visibility == View.VISIBLE &&
                (activity.loadingView!!.getChildAt(2) as TextView).text == "Loading the assistant…"
        }
        assertEquals(View.GONE, activity.binding.root.visibility)
        release.countDown()

        activity.ready()
        assertEquals(View.GONE, activity.loadingView!!.visibility)
        assertEquals("Chat assistant", activity.binding.tvTitle.text.toString())
        // The status tint is a signed Int, so the Long literal is converted with toInt before
        // comparing.
        assertEquals(0xFF00D514.toInt(), activity.binding.vStatus.backgroundTintList!!.defaultColor)
        assertTrue(activity.binding.ivHero.isShown)
        // The assistant request was already made during loading, so take can read it after ready.
        val request = backend.take("/assistants/a1")
        assertEquals("client", request.headers["x-client-id"])
        assertEquals("secret", request.headers["x-client-secret"])
    }

    @Test
    fun focusAddsTheWelcomeAndSendingShowsBothBubbles() {
        val activity = launch().get()
        activity.ready()
        activity.binding.etMessage.requestFocus()
        waitUntil("welcome") { activity.rowTexts() == listOf("Welcome to the chat") }

        // A blank message goes first. The expected rows below contain no blank entry, and only two
        // /v1/chat calls are counted, so whitespace-only input is never sent.
        activity.send("   ")
        activity.send("Any pizza?")
        waitUntil("reply") { activity.rowTexts().lastOrNull() == "You said: Any pizza?" }
        assertEquals(listOf("Welcome to the chat", "Any pizza?", "You said: Any pizza?"), activity.rowTexts())
        assertTrue(backend.take("/v1/chat").body!!.utf8().contains("\"sessionId\":null"))

        activity.send("And pasta?")
        waitUntil("second reply") { activity.rowTexts().lastOrNull() == "You said: And pasta?" }
        // The first request carried a null sessionId, while this one carries s-1, so the activity
        // keeps its session between sends.
        assertTrue(backend.take("/v1/chat").body!!.utf8().contains("\"sessionId\":\"s-1\""))
        assertEquals(2, backend.count("/v1/chat"))
    }

    @Test
    fun failedSendShowsTheErrorDialog() {
        backend.chat = { TestBackend.json("{}", code = 500) }
        val activity = launch().get()
        activity.ready()
        activity.send("hello")
        // The longer timeout is needed because the dialog appears only after all send attempts
        // fail, and its message reports 5 attempts.
        waitUntil("error dialog", timeoutMs = 20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvMessage)!!.text.contains("sendGeneralChatMessage failed after 5 attempts"))
    }

    @Test
    fun heldRecordButtonSendsTheTranscription() {
        // Granting RECORD_AUDIO skips the permission request, and feedMicrophone supplies the
        // audio that recording reads.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestBackend.feedMicrophone()
        val activity = launch().get()
        activity.ready()
        val button = activity.binding.btnRecord
        // Both events share the same downTime, so they form one gesture. The 300 ms sleep makes it
        // a hold, whereas the short-press test lifts after 100 ms.
        val down = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        waitUntil("waveform") { activity.binding.audioVisualizer.isShown }
        Thread.sleep(300)
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))

        waitUntil("upload") { backend.count("/v1/stt") == 1 }
        val upload = backend.take("/v1/stt").body!!.utf8()
        assertTrue(upload.contains("filename=\"recording.wav\""))
        // The multipart body is checked for the WAV header markers and the language_code field.
        assertTrue(upload.contains("RIFF") && upload.contains("WAVEfmt "))
        assertTrue(upload.contains("name=\"language_code\""))
        waitUntil("transcription sent") { activity.rowTexts().contains("pizza please") }
        assertTrue(backend.take("/v1/chat").body!!.utf8().contains("\"userMessage\":\"pizza please\""))
    }

    @Test
    fun silenceEndsTheHeldRecordingAndSendsIt() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // No ACTION_UP is ever sent here, so the upload can only come from the recording ending by
        // itself after the loud samples.
        TestBackend.feedMicrophone(loudSamples = 16_000)
        val activity = launch().get()
        activity.ready()
        val down = SystemClock.uptimeMillis()
        activity.binding.btnRecord.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        waitUntil("upload while held") { backend.count("/v1/stt") == 1 }
        waitUntil("transcription sent") { activity.rowTexts().contains("pizza please") }
    }

    @Test
    fun inactiveAssistantShowsTheErrorInsteadOfLoading() {
        // The standard assistant JSON is reused with isActive flipped to false. The loading view
        // is hidden and the error dialog shows instead of the chat loading.
        backend.assistant = { TestBackend.json(TestBackend.ASSISTANT.replace("\"isActive\":true", "\"isActive\":false")) }
        val activity = launch().get()
        activity.ready()
        assertEquals(View.GONE, activity.loadingView!!.visibility)
        waitUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Assistant is inactive", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage)!!.text.toString())
    }

    @Test
    fun shortPressShowsTheHint() {
        val activity = launch().get()
        activity.ready()
        val down = SystemClock.uptimeMillis()
        activity.binding.btnRecord.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Lifting 100 ms after the press counts as a short press, which shows a hint toast rather
        // than recording.
        activity.binding.btnRecord.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals("Press and hold to record", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun replyAudioPlaysAndStopsFromItsControl() {
        // Every shadow media source reports a duration of 1,000 ms with no preparation delay, so
        // playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val activity = launch().get()
        activity.ready()
        activity.send("Any pizza?")
        waitUntil("audio attached") { activity.rowTexts().size == 2 && activity.playControl().isShown }
        val tts = backend.take("/v1/tts").body!!.utf8()
        // The TTS request body names the provider and voice used for the reply audio.
        assertTrue(tts.contains("\"provider\":\"elevenlabs\"") && tts.contains("\"voiceName\":\"Anna\""))

        activity.playControl().performClick()
        // Playing and stopped states are told apart by the resource id the control's drawable was
        // created from.
        waitUntil("playing") { shadowOf(activity.playControl().drawable).createdFromResId == R.drawable.rtcs_ic_stop }
        activity.playControl().performClick()
        waitUntil("stopped") { shadowOf(activity.playControl().drawable).createdFromResId == R.drawable.rtcs_ic_speaker }
    }

    @Test
    fun backAsksBeforeQuitting() {
        val controller = launch()
        val activity = controller.get()
        activity.ready()
        // Each back press opens a fresh confirm dialog, and getLatestDialog reads the newest one.
        // Cancel keeps the activity open, while OK finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you want to leave the chat?", dialog.findViewById<TextView>(R.id.tvMessage)!!.text.toString())
        dialog.findViewById<View>(R.id.btnCancel)!!.performClick()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
