/*
 * Defines the contract that a chat route works through: four StateFlows it observes, and commands
 * for sending messages, playing audio, recording, the overlay, sessions and host lifecycle.
 * Implementations own the flows' state, and callers change it only through these methods.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import kotlinx.coroutines.flow.StateFlow

internal interface ChatRouteBindings {
    val chatMessagesFlow: StateFlow<List<ChatMessage>>
    val messagesFlow: StateFlow<ChatUiState>
    val transcribeUiState: StateFlow<TranscribeUiState>
    val isSpeechMutedFlow: StateFlow<Boolean>

    fun sendMessage(message: String)

    fun sendInitialTriggerMessageIfNeeded()

    fun markTypewriterRevealed(messageId: String)

    fun cancelRecording()

    fun updateMessagePlaying(chatMessage: ChatMessage)

    fun onMessagePlayClick(chatMessage: ChatMessage)

    fun stopPlayer()

    fun startNewConversationSession()

    fun showConversationOverlay()

    fun hideConversationOverlay()

    /**
     * data defaults to null, so a caller can report a status change without passing audio bytes.
     */
    fun updateRecordingStatus(
        status: RealtimeWavSplitter.Status,
        data: ByteArray? = null,
    )

    fun onSpeechMuted(muted: Boolean)

    fun onHostResumed()

    fun onHostPaused()

    fun stopChatSession()
}
