package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import io.github.fensano.chat_sdk.internal.media.ResolvedStringResources
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import kotlinx.coroutines.CoroutineScope

// Builds the content of the chat screen: it reads state, wraps callbacks for the
// chat root, and hands everything to GastroChatRoot.
@Composable
private fun ChatScreenContent(
    chatUiState: ChatUiState,
    onStartNewConversation: (() -> Unit)?,
    messages: List<ChatMessage>,
    transcribeUiState: TranscribeUiState,
    chatColors: ChatColors,
    localization: ResolvedStringResources,
    drawableRes: DrawableRes,
    listState: LazyListState,
    recordingButtonStateDelegate: MutableState<RecordingButtonState>,
    messageTextDelegate: MutableState<String>,
    onInitializeConversation: () -> Unit,
    onShowConversationOverlay: () -> Unit,
    inputFocusRequestKeyDelegate: MutableIntState,
    isSpeechMuted: Boolean,
    onMessageTypingFinished: (String) -> Unit,
    coroutineScope: CoroutineScope,
    onSendMessage: (String) -> Unit,
    onPlaySound: (String?) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onShortPress: () -> Unit,
    onRestaurantSelected: (String) -> Unit,
    focusManager: FocusManager,
    onHideConversationOverlay: () -> Unit,
    conversationLanguageCode: String?,
    languageFlags: Map<String, String>,
    onQrScanClick: () -> Unit,
    onLanguageClick: (String) -> Unit,
    onRequestMicPermission: () -> Unit,
    micPermissionGranted: Boolean,
    onSpeechMuted: (Boolean) -> Unit,
) {
    // These fields are copied from chatUiState once per composition, so GastroChatRoot sees the
    // values this recomposition was built with.
    val restaurantOptions = chatUiState.restaurantOptions
    val assistantMetadataResolved = chatUiState.assistantMetadataResolved
    val assistantName = chatUiState.assistantName
    val assistantHeroImageUrl = chatUiState.assistantHeroImageUrl
    val assistantBackgroundImageUrl = chatUiState.assistantBackgroundImageUrl
    val messageText = readMessageText(messageTextDelegate)
    val conversationStarted = chatUiState.conversationStarted
    val conversationOverlayVisible = chatUiState.conversationOverlayVisible
    val inputFocusRequestKey = readInputFocusRequestKey(inputFocusRequestKeyDelegate)
    val recordingButtonState = readRecordingButtonState(recordingButtonStateDelegate)
    val connected = chatUiState.connected
    val conversationEndedDueInactivity = chatUiState.conversationEndedDueInactivity

    // The root gets two send callbacks. onSendMessage is wrapped with the overlay callback and the
    // text delegate, while sendMessageCallback is the bare caller callback. Hiding the overlay
    // clears focus with force = true before calling the caller's hide callback.
    GastroChatRoot(
        messages = messages,
        restaurantOptions = restaurantOptions,
        transcribeUiState = transcribeUiState,
        chatColors = chatColors,
        localization = localization,
        assistantMetadataResolved = assistantMetadataResolved,
        assistantName = assistantName,
        assistantHeroImageUrl = assistantHeroImageUrl,
        assistantBackgroundImageUrl = assistantBackgroundImageUrl,
        drawableRes = drawableRes,
        listState = listState,
        messageText = messageText,
        conversationStarted = conversationStarted,
        conversationOverlayVisible = conversationOverlayVisible,
        inputFocusRequestKey = inputFocusRequestKey,
        recordingButtonState = recordingButtonState,
        onRecordingStateChanged = { state ->
            setRecordingButtonState(recordingButtonStateDelegate, state)
        },
        onMessageTextChanged = { text ->
            setMessageText(messageTextDelegate, text)
        },
        onStartConversation = {
            if (!chatUiState.conversationOverlayVisible) {
                // This only runs when the overlay is not visible, so a repeated start while it is
                // open does not initialize the conversation a second time. The check uses the
                // chatUiState captured at composition.
                onInitializeConversation()
                onShowConversationOverlay()
                // This re-reads the delegate at click time rather than using the
                // inputFocusRequestKey captured above, then adds 1. Each start therefore writes a
                // value different from the current one, even after several starts without
                // recomposition.
                writeInputFocusRequestKey(
                    inputFocusRequestKeyDelegate,
                    readInputFocusRequestKey(inputFocusRequestKeyDelegate) + 1,
                )
            }
        },
        onShowOverlay = onShowConversationOverlay,
        connected = connected,
        conversationEndedDueInactivity = conversationEndedDueInactivity,
        isSpeechMuted = isSpeechMuted,
        onMessageTypingFinished = { messageId ->
            handleTypingFinished(
                onMessageTypingFinished = onMessageTypingFinished,
                messages = messages,
                coroutineScope = coroutineScope,
                listState = listState,
                messageId = messageId,
            )
        },
        onSendMessage = {
            sendMessageAndShowOverlay(
                onShowConversationOverlay = onShowConversationOverlay,
                onSendMessage = onSendMessage,
                messageTextDelegate = messageTextDelegate,
            )
        },
        sendMessageCallback = onSendMessage,
        onPlaySound = onPlaySound,
        onStartRecording = onStartRecording,
        onStopRecording = onStopRecording,
        onCancelRecording = onCancelRecording,
        onShortPress = onShortPress,
        onRestaurantSelected = onRestaurantSelected,
        onStartNewConversation = onStartNewConversation?.let { startNew ->
            {
                // A null onStartNewConversation stays null for the root. Otherwise the caller's
                // callback is wrapped together with the message text and recording button
                // delegates.
                startNewConversationAndReset(
                    startNewConversation = startNew,
                    messageTextDelegate = messageTextDelegate,
                    recordingButtonStateDelegate = recordingButtonStateDelegate,
                )
            }
        },
        onHideConversationOverlay = {
            focusManager.clearFocus(true)
            onHideConversationOverlay()
        },
        conversationLanguageCode = conversationLanguageCode,
        languageFlags = languageFlags,
        onQrScanClick = onQrScanClick,
        onLanguageClick = onLanguageClick,
        modifier = Modifier.fillMaxSize(),
        onRequestMicPermission = onRequestMicPermission,
        micPermissionGranted = micPermissionGranted,
        onSpeechMuted = onSpeechMuted,
    )
}
