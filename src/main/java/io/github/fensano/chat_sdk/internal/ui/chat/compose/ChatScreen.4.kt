package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small callback helpers used by ChatScreen: they reset, update and send the message text and
// recording state, and handle typing completion.
private fun resetConversation(
    startNewConversation: () -> Unit,
    messageText: MutableState<String>,
    recordingButtonState: MutableState<RecordingButtonState>,
) {
    // The text and recording state are cleared before the new conversation is started.
    messageText.value = ""
    recordingButtonState.value = RecordingButtonState.IDLE
    startNewConversation()
}

private fun updateRecordingState(
    recordingButtonState: MutableState<RecordingButtonState>,
    state: RecordingButtonState,
) {
    recordingButtonState.value = state
}

private fun updateMessageText(
    messageText: MutableState<String>,
    text: String,
) {
    messageText.value = text
}

private fun handleTypingFinished(
    onMessageTypingFinished: (String) -> Unit,
    messages: List<ChatMessage>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    messageId: String,
) {
    onMessageTypingFinished(messageId)
    // With an empty list the target index would be -1, so the scroll is skipped.
    if (messages.isNotEmpty()) {
        // Keep the newest message in view once typing completes.
        coroutineScope.launch {
            listState.animateScrollToItem(messages.size - 1)
        }
    }
}

private fun sendTrimmedMessage(
    onShowConversationOverlay: () -> Unit,
    onSendMessage: (String) -> Unit,
    messageText: MutableState<String>,
) {
    // Input such as "  hi " is sent as "hi". Whitespace-only text sends nothing and leaves the
    // field unchanged.
    val trimmedText = messageText.value.trim()
    if (trimmedText.isNotEmpty()) {
        // The overlay is shown before the message is handed off.
        onShowConversationOverlay()
        onSendMessage(trimmedText)
        messageText.value = ""
    }
}
