/*
 * Builds ChatViewModel from a SavedStateHandle holding ChatApp and Endpoints as JSON under
 * "chatApp" and "endpoints". viewModel() waits until initialization reaches COMPLETE before a test
 * acts. Tests then call the view model's public methods and poll its StateFlows with waitUntil,
 * because results land on the main looper after the backend answers. Covered are assistant
 * metadata, sending and recommendation merging, the once-per-session welcome, the disconnected
 * state, speech attachment and playback, and transcription of recordings.
 */
package io.github.fensano.chat_sdk

import androidx.lifecycle.SavedStateHandle
import io.github.fensano.chat_sdk.TestBackend.Companion.waitUntil
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter.Status
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModel
import io.github.fensano.chat_sdk.internal.ui.chat.common.InitializationStep
import io.github.fensano.chat_sdk.internal.ui.chat.common.SpeechState
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** ChatViewModel's rules against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * Serializes the shared test app and this test's endpoints in the form the view model reads
     * back from saved state.
     */
    private fun viewModel(): ChatViewModel {
        val state = SavedStateHandle(
            mapOf(
                "chatApp" to Json.encodeToString(ChatApp.serializer(), TestBackend.app),
                "endpoints" to Json.encodeToString(Endpoints.serializer(), backend.endpoints),
            ),
        )
        return ChatViewModel(state).also { vm ->
            waitUntil("setup") { vm.initializationState.value.currentStep == InitializationStep.COMPLETE }
        }
    }

    /**
     * The content of each chat message, in display order.
     */
    private fun ChatViewModel.texts() = chatMessagesFlow.value.map { it.content }

    /**
     * The hero image comes from iconUrl with its spaces trimmed. The background is
     * backgroundImageMobile rather than backgroundImage.
     */
    @Test
    fun setupFillsTheAssistantByItsPreferences() {
        val state = viewModel().messagesFlow.value
        assertTrue(state.connected && state.assistantMetadataResolved)
        assertEquals("Gastro", state.assistantName)
        assertEquals("https://x/icon.png", state.assistantHeroImageUrl)
        assertEquals("https://x/bg-m.png", state.assistantBackgroundImageUrl)
    }

    @Test
    fun messagesGetRepliesAndRecommendationsMergeWithoutDuplicates() {
        val vm = viewModel()
        // A blank message is ignored and reaches no server, which is why only two chat requests
        // are counted.
        vm.sendMessage("   ")
        // " pizza " is stored trimmed as "pizza".
        vm.sendMessage(" pizza ")
        waitUntil("reply") { vm.texts().size == 2 }
        vm.sendMessage("more pizza")
        waitUntil("second reply") { vm.texts().size == 4 }
        assertEquals(listOf("pizza", "You said: pizza", "more pizza", "You said: more pizza"), vm.texts())
        assertEquals(listOf(MessageRole.USER, MessageRole.ASSISTANT), vm.chatMessagesFlow.value.take(2).map { it.messageRole })
        // Both replies recommend Luigi's Pizza, yet the merged option list holds it once.
        assertEquals(listOf("Luigi's Pizza"), vm.messagesFlow.value.restaurantOptions.map { it.name })
        // plainText holds the latest reply.
        assertEquals("You said: more pizza", vm.messagesFlow.value.plainText)
        assertEquals(2, backend.count("/v1/chat"))
    }

    @Test
    fun welcomeComesOncePerSessionAndANewSessionStartsOver() {
        val vm = viewModel()
        // The second call in the same session adds nothing, so only one welcome appears.
        vm.sendInitialTriggerMessageIfNeeded()
        vm.sendInitialTriggerMessageIfNeeded()
        waitUntil("welcome") { vm.texts() == listOf("Welcome to the chat") }
        vm.sendMessage("hi")
        // After the welcome, one message and its reply make three entries, with the welcome still
        // first.
        waitUntil("reply") { vm.texts().size == 3 }
        assertEquals("Welcome to the chat", vm.texts().first())

        // A new session empties the messages and reconnects without an error. It fetches the
        // assistant again, so the count rises to 2, and the welcome can be triggered once more.
        vm.startNewConversationSession()
        waitUntil("new session") { vm.texts().isEmpty() && vm.initializationState.value.currentStep == InitializationStep.COMPLETE && vm.messagesFlow.value.connected }
        assertNull(vm.messagesFlow.value.throwable)
        assertEquals(2, backend.count("/assistants/a1"))
        vm.sendInitialTriggerMessageIfNeeded()
        waitUntil("welcome again") { vm.texts() == listOf("Welcome to the chat") }
    }

    /**
     * The latch holds the assistant response on the server's thread, so setup cannot finish while
     * the message and welcome calls are made. After release, neither was queued: no messages and
     * no chat request.
     */
    @Test
    fun disconnectedChatSendsNothing() {
        val release = java.util.concurrent.CountDownLatch(1)
        backend.assistant = { release.await(); TestBackend.json(TestBackend.ASSISTANT) }
        val vm = ChatViewModel(
            SavedStateHandle(mapOf("chatApp" to Json.encodeToString(ChatApp.serializer(), TestBackend.app), "endpoints" to Json.encodeToString(Endpoints.serializer(), backend.endpoints))),
        )
        vm.sendMessage("hello")
        vm.sendInitialTriggerMessageIfNeeded()
        release.countDown()
        waitUntil("setup") { vm.messagesFlow.value.connected }
        assertTrue(vm.texts().isEmpty())
        assertEquals(0, backend.count("/v1/chat"))
    }

    @Test
    fun speechIsAttachedAndPlaysOnlyUnmutedAndNotWhileRecording() {
        // Every MediaPlayer source is given a 1,000 ms duration and no preparation delay, so
        // playback can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val vm = viewModel()
        vm.sendMessage("pizza")
        // The reply at index 1 receives its speech bytes. Speech starts muted, so it is not played
        // automatically.
        waitUntil("audio") { vm.chatMessagesFlow.value.getOrNull(1)?.ttsAudioBytes != null }
        val reply = vm.chatMessagesFlow.value[1]
        assertFalse(reply.isAudioLoading)
        assertFalse("muted: no auto-play", reply.isPlaying)

        // While a recording is running, unmuting does not start playback.
        vm.updateRecordingStatus(Status.RECORDING)
        vm.onSpeechMuted(false)
        waitUntil("unmuted") { !vm.isSpeechMutedFlow.value }
        assertFalse("recording: no auto-play", vm.chatMessagesFlow.value[1].isPlaying)

        vm.updateRecordingStatus(Status.IDLE)
        // Once idle, an explicit play sets both isAudioPlaying and the message's isPlaying.
        // Clicking the playing message stops it.
        vm.updateMessagePlaying(vm.chatMessagesFlow.value[1])
        waitUntil("playing") { vm.isAudioPlaying.value && vm.chatMessagesFlow.value[1].isPlaying }
        vm.onMessagePlayClick(vm.chatMessagesFlow.value[1])
        waitUntil("stopped") { !vm.chatMessagesFlow.value[1].isPlaying }
    }

    @Test
    fun recordingIsTranscribedUnlessCancelled() {
        val vm = viewModel()
        // Starting to record moves the speech state to RECORDING and shows the conversation
        // overlay.
        vm.updateRecordingStatus(Status.RECORDING)
        waitUntil("recording") { vm.transcribeUiState.value.speechState == SpeechState.RECORDING }
        assertTrue(vm.messagesFlow.value.conversationOverlayVisible)
        // A cancelled recording is dropped even though audio bytes arrive with the IDLE status.
        vm.cancelRecording()
        vm.updateRecordingStatus(Status.IDLE, byteArrayOf(1, 2))
        waitUntil("dropped") { vm.transcribeUiState.value.speechState == SpeechState.IDLE }

        vm.updateRecordingStatus(Status.RECORDING)
        vm.updateRecordingStatus(Status.IDLE, byteArrayOf(1, 2))
        waitUntil("transcribed") { vm.transcribeUiState.value.message == "pizza please" }
        // One upload in total shows that the cancelled recording never reached the server.
        assertEquals(1, backend.count("/v1/stt"))

        // A blank transcription is reported as an error toast rather than as a message.
        backend.stt = { TestBackend.json("""{"text":" "}""") }
        vm.updateRecordingStatus(Status.RECORDING)
        vm.updateRecordingStatus(Status.IDLE, byteArrayOf(1, 2))
        waitUntil("error") { vm.transcribeUiState.value.toastMessage == "Error in transcribing message!" }
    }
}
