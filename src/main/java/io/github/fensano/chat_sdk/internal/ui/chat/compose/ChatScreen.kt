package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption

/**
 * Holds the composer state and chooses between the main conversation content and the error layout
 * based on chatUiState and the message count.
 */
@Composable
fun ChatScreen(
    messages: List<ChatMessage>,
    chatUiState: ChatUiState,
    transcribeUiState: TranscribeUiState,
    chatColors: ChatColors,
    chatStringResources: ChatStringResources,
    conversationLanguageCode: String? = null,
    languageFlags: Map<String, String>? = emptyMap(),
    drawableRes: DrawableRes? = null,
    modifier: Modifier = Modifier,
    isSpeechMuted: Boolean = true,
    onMessageTypingFinished: ((String) -> Unit)? = {},
    onSendMessage: (String) -> Unit,
    onPlaySound: (ChatMessage) -> Unit,
    onInitializeConversation: (() -> Unit)? = {},
    onShowConversationOverlay: (() -> Unit)? = {},
    onHideConversationOverlay: (() -> Unit)? = {},
    micPermissionGranted: Boolean = true,
    onRequestMicPermission: (() -> Unit)? = {},
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onRestaurantSelected: ((RestaurantRedirectOption) -> Unit)? = null,
    onShortPress: () -> Unit,
    onStartNewConversation: (() -> Unit)? = null,
    onQrScanClick: (() -> Unit)? = null,
    onLanguageClick: ((String) -> Unit)? = null,
    onSpeechMuted: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Rebuilt only when the host context or the conversation language changes; a null code is
    // passed through unchanged.
    val stringsContext = remember(context, conversationLanguageCode) {
        context.withUiLocaleForConversationLanguage(conversationLanguageCode)
    }
    // Labels are resolved against the language-adjusted context, so they follow the conversation
    // locale rather than the device locale.
    val localization = remember(stringsContext, chatStringResources) {
        LocalizedStringResources(stringsContext, chatStringResources).localization
    }
    // Saveable, so the draft text, focus key and button state survive configuration changes such
    // as rotation.
    var messageText by rememberSaveable { mutableStateOf("") }
    var inputFocusRequestKey by rememberSaveable { mutableIntStateOf(0) }
    var recordingButtonState by rememberSaveable { mutableStateOf(RecordingButtonState.IDLE) }
    // Shared with ChatMainContent so the effect below can scroll the rendered list.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Scroll to the newest message whenever the message count changes.
    LaunchedEffect(messages.size) {
        // Guards the scroll below, since an empty list has a lastIndex of -1.
        if (messages.isEmpty()) return@LaunchedEffect
        listState.animateScrollToItem(messages.lastIndex)
    }

    // The surface is transparent so that the windowBackground drawn by the modifier stays visible.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .background(Color(chatColors.windowBackground)),
        color = Color.Transparent,
    ) {
        // More than one message is needed to count as a conversation, so an error with zero or one
        // message shows the full-screen error layout instead of the list.
        val hasMessages = messages.size > 1
        if (chatUiState is ChatUiState.Error) {
            if (hasMessages) {
                // An error during an existing conversation keeps the list and composer on screen,
                // with the error text, the unsent composer text and a retry action, and hides the
                // QR button.
                ChatMainContent(
                    messages = messages,
                    chatColors = chatColors,
                    localization = localization,
                    drawableRes = drawableRes,
                    listState = listState,
                    errorText = chatUiState.message,
                    failedComposerText = chatUiState.failedComposerText,
                    onNetworkRetry = chatUiState.onRetry,
                    onPlaySound = onPlaySound,
                    sendButtonState = recordingButtonState,
                    messageText = messageText,
                    onMessageTextChanged = { messageText = it },
                    onSendMessage = onSendMessage,
                    onStartRecording = onStartRecording,
                    onStopRecording = onStopRecording,
                    onCancelRecording = onCancelRecording,
                    onShortPress = onShortPress,
                    onShowConversationOverlay = onShowConversationOverlay,
                    inputFocusRequestKey = inputFocusRequestKey,
                    onRestaurantSelected = onRestaurantSelected,
                    isSpeechMuted = isSpeechMuted,
                    onSpeechMuted = onSpeechMuted,
                    onMessageTypingFinished = onMessageTypingFinished,
                    focusManager = focusManager,
                    onHideConversationOverlay = onHideConversationOverlay,
                    conversationLanguageCode = conversationLanguageCode,
                    languageFlags = languageFlags,
                    onLanguageClick = onLanguageClick,
                    qrButtonVisible = false,
                )
            } else {
                // Here the error replaces the whole conversation; the home action reuses the
                // overlay-hiding callback.
                ChatErrorLayout(
                    errorMessage = chatUiState.message,
                    chatColors = chatColors,
                    translations = localization.error,
                    drawableRes = drawableRes,
                    onRetry = chatUiState.onRetry,
                    onCreateNewConversation = onStartNewConversation,
                    languageFlags = languageFlags,
                    onQrScanClick = onQrScanClick,
                    onLanguageClick = onLanguageClick,
                    onHomeClick = onHideConversationOverlay,
                )
            }
        } else {
            // Without an error, no error text or retry is passed and the QR button is shown.
            ChatMainContent(
                messages = messages,
                chatColors = chatColors,
                localization = localization,
                drawableRes = drawableRes,
                listState = listState,
                errorText = null,
                failedComposerText = null,
                onNetworkRetry = null,
                onPlaySound = onPlaySound,
                sendButtonState = recordingButtonState,
                messageText = messageText,
                onMessageTextChanged = { messageText = it },
                onSendMessage = onSendMessage,
                onStartRecording = onStartRecording,
                onStopRecording = onStopRecording,
                onCancelRecording = onCancelRecording,
                onShortPress = onShortPress,
                onShowConversationOverlay = onShowConversationOverlay,
                inputFocusRequestKey = inputFocusRequestKey,
                onRestaurantSelected = onRestaurantSelected,
                isSpeechMuted = isSpeechMuted,
                onSpeechMuted = onSpeechMuted,
                onMessageTypingFinished = onMessageTypingFinished,
                focusManager = focusManager,
                onHideConversationOverlay = onHideConversationOverlay,
                conversationLanguageCode = conversationLanguageCode,
                languageFlags = languageFlags,
                onLanguageClick = onLanguageClick,
                qrButtonVisible = true,
            )
        }
    }
}

/**
 * Compose entry point using domain types.
 *
 * UI text is resolved from [chatStringResources].
 *
 * @param messages Conversation messages.
 * @param chatColors Colors for the SDK theme.
 * @param chatStringResources Labels and hints.
 * @param conversationLanguageCode Language tag for the open conversation (e.g. `fr`, `en-US`). When non-null, strings use that locale inside the conversation.
 * @param drawableRes SDK icons.
 */
