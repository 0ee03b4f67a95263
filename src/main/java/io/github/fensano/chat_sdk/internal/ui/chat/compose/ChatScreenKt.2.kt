package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import kotlinx.coroutines.delay

// Stops playback and waits briefly before the recorder starts.
@SuppressLint("MissingPermission")
private suspend fun startRecording(
    realtimeWavSplitter: RealtimeWavSplitter,
    bindings: ChatRouteBindings,
) {
    bindings.stopPlayer()
    delay(80L)
    // delay is cancellable, so if the coroutine is cancelled during the pause, playback stays
    // stopped and the recorder never starts.
    realtimeWavSplitter.start()
}

// Trimmed app language, falling back to "en" when missing or blank.
private fun sessionLanguageKey(chatApp: ChatApp?): String =
    chatApp?.language?.trim()?.ifEmpty { null } ?: "en"

/**
 * Each of the five parts joins in fixed order with "|", and null or missing values become empty
 * segments, so positions never shift. For example, language "en", assistant "A", client "C", base
 * URL "U" and no instance key give the suffix "en|A|C|U|". Changing any part yields a different
 * key.
 */
private fun chatViewModelStoreKey(
    chatApp: ChatApp?,
    endpoints: Endpoints,
    sessionInstanceKey: String?,
): String =
    "io.github.example.chat_sdk.ChatVM." + listOf(
        sessionLanguageKey(chatApp),
        chatApp?.assistantId.orEmpty(),
        chatApp?.clientId.orEmpty(),
        endpoints.httpBaseUrl,
        sessionInstanceKey.orEmpty(),
    ).joinToString("|")

@Preview(name = "Chat · default", widthDp = 360, showBackground = true, backgroundColor = 0xFFCCCCCC)
@Composable
private fun ChatScreenPreview() {
    // All callbacks are no-ops, so the preview only renders the two sample messages.
    ChatScreen(
        messages = listOf(
            ChatMessage("1", "Hello, how can I help you today?", "bot", MessageRole.ASSISTANT),
            ChatMessage("2", "I need some information about your services.", "me", MessageRole.USER),
        ),
        state = ChatUiState(
            canSend = true,
            isConnected = true,
            isInputEnabled = true,
        ),
        transcribeUiState = TranscribeUiState(),
        colors = ChatThemeProvider.getDarkChatColors(),
        strings = ChatStringResources(),
        assistantAvatar = null,
        modifier = Modifier,
        onSendMessage = {},
        onMessageClick = {},
        onStartRecording = {},
        onStopRecording = {},
        onCancelRecording = {},
        onBack = {},
    )
}
