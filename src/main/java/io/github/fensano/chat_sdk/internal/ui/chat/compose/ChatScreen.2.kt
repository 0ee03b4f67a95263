package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

@Preview(
    name = "Chat · recommendations + assets",
    widthDp = 360,
    heightDp = 640,
    showBackground = true,
    backgroundColor = 0xFFCCCCCC,
)
@Composable
private fun ChatScreenPreviewWithRecommendations() {
    // The first message carries recommended options so the preview renders the recommendation
    // chips.
    val sampleMessages = listOf(
        ChatMessage(
            id = "1",
            text = "Izaberi restoran:",
            author = "bot",
            role = MessageRole.ASSISTANT,
            recommendedOptions = listOf(
                "Sample Grill Co.",
                "DEMO BURGER",
                "EXAMPLE BISTRO",
            ),
        ),
        ChatMessage(
            id = "2",
            text = "Sample Grill Co.",
            author = "me",
            role = MessageRole.USER,
        ),
    )
    // Every callback is a no-op, so taps in the preview change nothing.
    ChatScreen(
        messages = sampleMessages,
        chatUiState = ChatUiState(
            autoScrollToBottomOnNewMessages = true,
            isInputVisible = true,
            isSendButtonEnabled = true,
        ),
        transcribeUiState = TranscribeUiState(),
        chatColors = ChatThemeProvider.darkChatColors,
        chatStringResources = ChatStringResources(),
        drawables = DrawableRes(
            conversationBackgroundPattern = R.drawable.rtcs_preview_conversation_background,
            headerLogo = R.drawable.rtcs_preview_hero,
        ),
        modifier = Modifier,
        onSendText = {},
        onRecommendationSelected = {},
        onMicPressed = {},
        onMicReleased = {},
        onCancelTranscription = {},
        onBackPressed = {},
    )
}

// Reads the previous bindings held in ChatRoute's state.
private fun readPreviousBindings(previousBindings: MutableState<ChatRouteBindings>): ChatRouteBindings {
    return previousBindings.value
}

// Stores the current bindings in ChatRoute's state.
private fun writePreviousBindings(
    previousBindings: MutableState<ChatRouteBindings>,
    bindings: ChatRouteBindings,
) {
    previousBindings.value = bindings
}

// Switches the host window to adjust-resize while the chat is shown and restores the old mode on dispose.
private fun DisposableEffectScope.chatRouteWindowEffect(hostActivity: ComponentActivity?): DisposableEffectResult {
    val window: Window? = hostActivity?.window
    // With no activity or window there is nothing to change, so dispose does nothing.
    return if (window == null) {
        onDispose { }
    } else {
        // Captured before the change so that dispose puts back exactly the host's mode, state bits
        // included.
        val previous = window.attributes.softInputMode
        // Clears only the adjust bits and sets resize, so the state and visibility bits survive.
        // With the platform constants, a previous mode of 0x25 (adjust-pan plus state bits 0x05)
        // becomes (0x25 and ~0xF0) or 0x10 = 0x15.
        val resizeSoftInputMode =
            (previous and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // Resize mode lets the layout shrink above the keyboard so the input row stays visible.
        window.setSoftInputMode(resizeSoftInputMode)
        // Restores the captured mode even if something else changed it while the chat was shown.
        onDispose { window.setSoftInputMode(previous) }
    }
}

private fun chatRouteMessages(messagesState: State<List<ChatMessage>>): List<ChatMessage> {
    return messagesState.value
}

private fun chatRouteUiState(chatUiStateState: State<ChatUiState>): ChatUiState {
    return chatUiStateState.value
}

private fun chatRouteTranscribeState(transcribeUiStateState: State<TranscribeUiState>): TranscribeUiState {
    return transcribeUiStateState.value
}
