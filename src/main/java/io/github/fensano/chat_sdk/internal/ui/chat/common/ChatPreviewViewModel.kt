/*
 * Drives the chat screen from in-memory state, echoing each sent text back as an assistant reply
 * without contacting any service. Four state flows hold all state: the message list, the screen's
 * ChatUiState, transcription UI state and the speech-mute flag, each exposed read-only through a
 * ChatRouteBindings property. Most actions launch on viewModelScope and replace a flow's value
 * with a new list or copied state, so collectors receive whole snapshots. Playback exists only as
 * each message's isPlaying flag, which muting, host pause and hiding the overlay all clear.
 * startNewConversationSession returns all four flows to their starting values.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Preview [ChatRouteBindings] that answers locally with canned replies.
 */
internal class ChatPreviewViewModel : ViewModel(), ChatRouteBindings {

    /**
     * Set by cancelRecording; the next IDLE in updateRecordingStatusAsync reads and clears it.
     */
    internal val discardRecording = AtomicBoolean(false)

    /**
     * Seed conversation of one assistant greeting and one user line; startNewConversationSession
     * reuses this same list.
     */
    private val initialMessages: List<ChatMessage> = listOf(
        ChatMessage(
            id = "preview-1",
            content = "Hello, how can I help you today?",
            senderId = "bot",
            messageRole = MessageRole.ASSISTANT,
        ),
        ChatMessage(
            id = "preview-2",
            content = "I need some information about your services.",
            senderId = "me",
            messageRole = MessageRole.USER
        )
    )

    /**
     * Starts connected, with the conversation already started and the overlay shown, so the screen
     * renders populated.
     */
    private val initialUiState: ChatUiState = ChatUiState(
        connected = true,
        conversationStarted = true,
        conversationOverlayVisible = true,
        restaurantOptions = listOf(
            RestaurantRedirectOption("Harbor Kitchen"),
            RestaurantRedirectOption("Corner Grill")
        )
    )

    private val _chatMessagesFlow = MutableStateFlow(initialMessages)
    override val chatMessagesFlow: StateFlow<List<ChatMessage>> = _chatMessagesFlow

    private val _messagesFlow = MutableStateFlow(initialUiState)
    override val messagesFlow: StateFlow<ChatUiState> = _messagesFlow

    internal val _transcribeSpeechState = MutableStateFlow(TranscribeUiState())
    override val transcribeUiState: StateFlow<TranscribeUiState> = _transcribeSpeechState

    /**
     * Speech starts muted, so updateMessagePlaying does nothing until something unmutes it.
     */
    private val _isSpeechMutedFlow = MutableStateFlow(true)
    override val isSpeechMutedFlow: StateFlow<Boolean> = _isSpeechMutedFlow

    override fun sendMessage(message: String) {
        // Prevent sending if conversation ended due to inactivity
        // The inactivity check runs before launching, so a message never appears once the
        // conversation has ended. A reset through startNewConversationSession restores the initial
        // state.
        if (_messagesFlow.value.conversationEndedDueInactivity) {
            return
        }

        viewModelScope.launch {
            showConversationOverlay()
            // Resets transcription to its default state, so any draft from speech input is dropped
            // once a message is sent.
            _transcribeSpeechState.value = TranscribeUiState()
            val user = ChatMessage("preview-${UUID.randomUUID()}", message, "me", MessageRole.USER)
            _chatMessagesFlow.value = _chatMessagesFlow.value + user
            // The user message is emitted as its own snapshot 350 ms before the reply is appended.
            delay(350)
            val reply =
                ChatMessage("preview-${UUID.randomUUID()}", "Preview reply: $message", "bot", MessageRole.ASSISTANT)
            _chatMessagesFlow.value = _chatMessagesFlow.value + reply
        }
    }

    override fun sendInitialTriggerMessageIfNeeded() {}

    override fun markTypewriterRevealed(messageId: String) {
        viewModelScope.launch {
            // An id that matches no message gives a list equal to the current one, so StateFlow
            // emits no new value.
            _chatMessagesFlow.value = _chatMessagesFlow.value.map { msg ->
                if (msg.id == messageId) msg.copy(typewriterRevealed = true) else msg
            }
        }
    }

    override fun cancelRecording() {
        discardRecording.set(true)
    }

    override fun updateMessagePlaying(chatMessage: ChatMessage) {
        viewModelScope.launch {
            // While muted, automatic playback requests are ignored; only onMessagePlayClick
            // unmutes.
            if (_isSpeechMutedFlow.value) return@launch
            toggleMessagePlaying(chatMessage)
        }
    }

    override fun onMessagePlayClick(chatMessage: ChatMessage) {
        viewModelScope.launch {
            // Explicit play intent should unmute and start playback.
            if (_isSpeechMutedFlow.value) {
                _isSpeechMutedFlow.emit(false)
            }
            toggleMessagePlaying(chatMessage)
        }
    }

    private fun toggleMessagePlaying(chatMessage: ChatMessage) {
        // Worked case: with A playing and B idle, toggling B sets B playing and A stopped;
        // toggling B again stops B. At most one message is left playing.
        val alreadyPlaying =
            _chatMessagesFlow.value.any { it.id == chatMessage.id && it.isPlaying }
        _chatMessagesFlow.value = _chatMessagesFlow.value.map { msg ->
            if (alreadyPlaying && msg.id == chatMessage.id) {
                msg.copy(isPlaying = false)
            } else if (!alreadyPlaying && msg.id == chatMessage.id) {
                msg.copy(isPlaying = true)
            } else {
                msg.copy(isPlaying = false)
            }
        }
    }

    override fun stopPlayer() {
        viewModelScope.launch {
            _chatMessagesFlow.value = _chatMessagesFlow.value.map { it.copy(isPlaying = false) }
        }
    }

    /**
     * Emits in order messages, UI state, transcription, then mute, so the mute flag returns to
     * true as at creation.
     */
    override fun startNewConversationSession() {
        viewModelScope.launch {
            _chatMessagesFlow.emit(initialMessages)
            _messagesFlow.emit(initialUiState)
            _transcribeSpeechState.emit(TranscribeUiState())
            _isSpeechMutedFlow.emit(true)
        }
    }

    override fun showConversationOverlay() {
        _messagesFlow.value =
            _messagesFlow.value.copy(conversationStarted = true, conversationOverlayVisible = true)
    }

    override fun hideConversationOverlay() {
        // Hiding the overlay also stops playback; stopPlayer launches its own coroutine, so the
        // isPlaying reset is applied after the overlay flag changes.
        stopPlayer()
        _messagesFlow.value = _messagesFlow.value.copy(conversationOverlayVisible = false)
    }

    /**
     * Only forwards to updateRecordingStatusAsync on viewModelScope; the status and bytes are
     * passed through unchanged.
     */
    override fun updateRecordingStatus(status: RealtimeWavSplitter.Status, data: ByteArray?) {
        viewModelScope.launch {
            updateRecordingStatusAsync(status, data)
        }
    }

    override fun onSpeechMuted(muted: Boolean) {
        viewModelScope.launch {
            // The flag is emitted before the branch, so on unmute the nested updateMessagePlaying
            // already sees unmuted and is not skipped.
            _isSpeechMutedFlow.emit(muted)
            if (muted) {
                _chatMessagesFlow.value = _chatMessagesFlow.value.map { it.copy(isPlaying = false) }
            } else {
                latestPlayableReceivedMessage()?.let(::updateMessagePlaying)
            }
        }
    }

    /**
     * Picks the newest assistant message carrying audio, either a non-empty URL or raw bytes;
     * returns null if none exists.
     */
    private fun latestPlayableReceivedMessage(): ChatMessage? {
        return _chatMessagesFlow.value.lastOrNull { msg ->
            msg.messageRole == MessageRole.ASSISTANT &&
                (!msg.ttsAudioUrl.isNullOrEmpty() || msg.ttsAudioBytes != null)
        }
    }

    override fun onHostResumed() {}

    /**
     * Host pause only stops playback; resume and session stop are no-ops here.
     */
    override fun onHostPaused() {
        stopPlayer()
    }

    override fun stopChatSession() {}

    companion object Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // isAssignableFrom also accepts requests for a supertype such as ViewModel; each call
            // builds a fresh instance, and any unrelated class throws.
            if (modelClass.isAssignableFrom(ChatPreviewViewModel::class.java)) {
                return ChatPreviewViewModel() as T
            }
            throw IllegalArgumentException("Unknown model class ${modelClass.name}")
        }
    }
}
