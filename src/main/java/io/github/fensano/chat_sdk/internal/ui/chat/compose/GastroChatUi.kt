/*
 * Compose UI for the in-screen chat. GastroChatRoot keeps no conversation state of its own:
 * messages, text, overlay visibility and recording state come in as parameters, and every user
 * action goes out through a callback. It draws the top bar, then either the hero or the message
 * list, then InputBar. InputBar keeps only short-lived gesture state and turns a hold on the mic
 * into the states IDLE → RECORDING_CANCELABLE → IDLE or RECORDING_LOCKED, calling
 * onRecordingStateChanged together with the start, stop or cancel callback. The Recording*
 * composables are pure visuals driven by the progress values InputBar derives. MessageBubble types
 * out assistant text and reports when it has finished.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.media.ResolvedStringResources
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.SpeechState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.internal.ui.custom.GlassText
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import kotlinx.coroutines.delay

/** Height of the lock hint above the mic while a recording can still be cancelled. */
internal val InputBarLockHintHeight = 96.dp

/** Height of the input bar while a locked recording runs. */
internal val InputBarLockedRecordingHeight = 56.dp

/** A press on the mic must last this long before recording starts, as on the full screen. */
private const val RECORDING_HOLD_MS = 500L
/**
 * One character per tick, so a 100-character reply takes about 2 s to type out.
 */
private const val TYPING_DELAY_MS = 20L
/**
 * Sliding the finger this far left from where it pressed cancels the recording.
 */
private val CancelSlideDistance = 120.dp
/**
 * Raising the finger this far above where it pressed locks the recording.
 */
private val LockRiseDistance = 80.dp

/** The built-in labels, for previews that have no configured strings. */
@Composable
internal fun previewStrings(): ResolvedStringResources = LocalizedStringResources(LocalContext.current).localization

/**
 * The in-screen chat: hero and start while the conversation is hidden, otherwise the message list
 * with the recommended venues; the top bar (status, language, QR, mute, new conversation, close)
 * and the composer with hold-to-record below.
 */
@Composable
internal fun GastroChatRoot(
    messages: List<ChatMessage>,
    restaurantOptions: List<RestaurantRedirectOption>,
    transcribeUiState: TranscribeUiState,
    chatColors: ChatColors,
    localization: ResolvedStringResources,
    assistantMetadataResolved: Boolean,
    assistantName: String?,
    assistantHeroImageUrl: String?,
    assistantBackgroundImageUrl: String?,
    drawableRes: DrawableRes,
    listState: LazyListState,
    messageText: String,
    conversationStarted: Boolean,
    conversationOverlayVisible: Boolean,
    inputFocusRequestKey: Int,
    recordingButtonState: RecordingButtonState,
    onRecordingStateChanged: (RecordingButtonState) -> Unit,
    onMessageTextChanged: (String) -> Unit,
    onStartConversation: () -> Unit,
    onShowOverlay: () -> Unit,
    connected: Boolean,
    conversationEndedDueInactivity: Boolean,
    isSpeechMuted: Boolean,
    onMessageTypingFinished: (String) -> Unit,
    onSendMessage: () -> Unit,
    sendMessageCallback: (String) -> Unit,
    onPlaySound: (ChatMessage) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onShortPress: () -> Unit,
    onRestaurantSelected: (RestaurantRedirectOption) -> Unit,
    onStartNewConversation: (() -> Unit)?,
    onHideConversationOverlay: () -> Unit,
    conversationLanguageCode: String?,
    languageFlags: Map<String, String>,
    onQrScanClick: () -> Unit,
    onLanguageClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onRequestMicPermission: () -> Unit,
    micPermissionGranted: Boolean,
    onSpeechMuted: (Boolean) -> Unit,
) {
    val titleColor = Color(chatColors.titleColor)
    // One blur state shared by the background image, which is its source, and the GlassText in the
    // hero that blurs it.
    val hazeState = rememberHazeState()
    Box(modifier = modifier.background(Color(chatColors.windowBackground))) {
        // A resource id of 0 means none is configured, so the image is skipped.
        if (drawableRes.conversationBackgroundImage != 0) {
            Image(
                painter = painterResource(drawableRes.conversationBackgroundImage),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().hazeSource(hazeState),
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val statusColor = if (connected) chatColors.statusConnectedColor else chatColors.statusDisconnectedColor
                Box(
                    Modifier
                        .size(10.dp)
                        .background(Color(statusColor), CircleShape)
                        .semantics { contentDescription = if (connected) localization.ready else localization.idle },
                )
                // The assistant's name shows only once assistantMetadataResolved is true and the
                // name is non-null; otherwise the localized default title shows.
                Text(
                    text = assistantName?.takeIf { assistantMetadataResolved } ?: localization.chatAssistant,
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // Hiding the button when the map is empty also keeps keys.first() from throwing.
                if (languageFlags.isNotEmpty()) {
                    // The button shows the flag of the conversation language, or the first flag.
                    val code = conversationLanguageCode?.takeIf { it in languageFlags } ?: languageFlags.keys.first()
                    TextButton(
                        onClick = { onLanguageClick(code) },
                        modifier = Modifier.semantics { contentDescription = localization.selectLanguage },
                    ) { Text(languageFlags.getValue(code)) }
                }
                IconButton(onClick = onQrScanClick) {
                    Icon(Icons.Rounded.QrCodeScanner, localization.openQrScanner, tint = titleColor)
                }
                // The button only reports the inverse of the current value; the caller owns the
                // mute state.
                IconButton(onClick = { onSpeechMuted(!isSpeechMuted) }) {
                    if (isSpeechMuted) {
                        Icon(Icons.AutoMirrored.Rounded.VolumeOff, localization.unmuteAudio, tint = titleColor)
                    } else {
                        Icon(Icons.AutoMirrored.Rounded.VolumeUp, localization.muteAudio, tint = titleColor)
                    }
                }
                // Needs both a callback and a conversation already started.
                if (onStartNewConversation != null && conversationStarted) {
                    IconButton(onClick = onStartNewConversation) {
                        Icon(Icons.Rounded.Refresh, localization.startNewConversation, tint = titleColor)
                    }
                }
                if (conversationOverlayVisible) {
                    IconButton(onClick = onHideConversationOverlay) {
                        Icon(Icons.Rounded.Close, localization.closeConversation, tint = titleColor)
                    }
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The message list when the overlay is visible, otherwise the hero with the start
                // button.
                if (conversationOverlayVisible) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keyed by id, so each bubble keeps its remembered typing progress when
                        // messages are added or reordered.
                        items(messages, key = { it.id }) { message ->
                            MessageBubble(message, chatColors, localization, onPlaySound, onMessageTypingFinished)
                        }
                        // The venue chips form one extra item after the messages, so they scroll
                        // with the conversation.
                        if (restaurantOptions.isNotEmpty()) {
                            item {
                                Text(localization.recommendedVenues, color = titleColor, fontWeight = FontWeight.Bold)
                                Row(
                                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    restaurantOptions.forEach { option ->
                                        AssistChip(onClick = { onRestaurantSelected(option) }, label = { Text(option.name) })
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        if (drawableRes.botHeroImage != 0) {
                            Image(painterResource(drawableRes.botHeroImage), null, Modifier.size(160.dp))
                        }
                        Text(localization.welcomeTitle, color = titleColor, style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(12.dp))
                        GlassText(text = localization.heroTagline, hazeState = hazeState, color = Color.Black)
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = onStartConversation,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(chatColors.userMessageBackground),
                                contentColor = Color(chatColors.userMessageTextColor),
                            ),
                        ) { Text(localization.talkWithAssistant) }
                        // Lets the user reopen the list of an existing conversation without
                        // starting it again.
                        if (conversationStarted) {
                            TextButton(onClick = onShowOverlay) { Text(localization.showMessages, color = titleColor) }
                        }
                    }
                }
            }
            // Typing is allowed only while connected and the conversation has not ended for
            // inactivity.
            InputBar(
                transcribeUiState, chatColors, localization, messageText, inputFocusRequestKey,
                recordingButtonState, onRecordingStateChanged, onMessageTextChanged, onStartConversation,
                connected && !conversationEndedDueInactivity, conversationEndedDueInactivity, onSendMessage,
                onStartRecording, onStopRecording, onCancelRecording, onShortPress, onRequestMicPermission,
                micPermissionGranted,
            )
        }
    }
}

/**
 * Composer: text field and send, or the mic. Holding the mic records; sliding left cancels,
 * sliding up locks the recording so it goes on hands-free until stop.
 */
@Composable
private fun InputBar(
    transcribeUiState: TranscribeUiState,
    chatColors: ChatColors,
    localization: ResolvedStringResources,
    messageText: String,
    inputFocusRequestKey: Int,
    recordingButtonState: RecordingButtonState,
    onRecordingStateChanged: (RecordingButtonState) -> Unit,
    onMessageTextChanged: (String) -> Unit,
    onStartConversation: () -> Unit,
    canType: Boolean,
    conversationEndedDueInactivity: Boolean,
    onSendMessage: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onShortPress: () -> Unit,
    onRequestMicPermission: () -> Unit,
    micPermissionGranted: Boolean,
) {
    // Written by the gesture coroutine and read while drawing; every gesture that gets past the
    // hold resets them at its end.
    var isPressed by remember { mutableStateOf(false) }
    var slideX by remember { mutableFloatStateOf(0f) }
    var rise by remember { mutableFloatStateOf(0f) }
    // Rises from 0 to 1 over the same 500 ms as the hold, so the ring is full just as recording
    // starts; on release it animates back.
    val holdProgress by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = tween(RECORDING_HOLD_MS.toInt()),
        label = "hold",
    )
    // Both the cancelable and the locked states count as recording for the timer and the corner
    // cue.
    val recording = recordingButtonState != RecordingButtonState.IDLE
    var seconds by remember { mutableIntStateOf(0) }
    // Keyed on recording, so each flip cancels the previous loop and sets the counter back to 0.
    // While recording, the loop runs until that cancel.
    LaunchedEffect(recording) {
        seconds = 0
        while (recording) {
            delay(1_000L)
            seconds++
        }
    }
    // For example, 75 seconds gives "1:15".
    val duration = "%d:%02d".format(seconds / 60, seconds % 60)
    val isProcessing = transcribeUiState.speechState == SpeechState.TRANSCRIBING
    // The gesture outlives recompositions, so it reads the newest callbacks through these.
    val startRecording by rememberUpdatedState(onStartRecording)
    val stopRecording by rememberUpdatedState(onStopRecording)
    val cancelRecording by rememberUpdatedState(onCancelRecording)
    val shortPress by rememberUpdatedState(onShortPress)
    val requestMicPermission by rememberUpdatedState(onRequestMicPermission)
    val recordingStateChanged by rememberUpdatedState(onRecordingStateChanged)
    val focusRequester = remember { FocusRequester() }
    // 0 means no request; each new positive key from the caller focuses the field again.
    LaunchedEffect(inputFocusRequestKey) {
        if (inputFocusRequestKey > 0) focusRequester.requestFocus()
    }

    // A locked recording replaces the whole bar. Returning here also removes the text field and
    // the mic gesture until the state goes back to IDLE.
    if (recordingButtonState == RecordingButtonState.RECORDING_LOCKED) {
        RecordingLockedContent(
            duration = duration,
            isProcessing = isProcessing,
            labels = localization,
            onStop = {
                stopRecording()
                recordingStateChanged(RecordingButtonState.IDLE)
            },
            modifier = Modifier.fillMaxWidth().height(InputBarLockedRecordingHeight).padding(horizontal = 8.dp),
        )
        return
    }
    // Any non-blank text turns the trailing button into send, which takes a plain click instead of
    // the hold gesture.
    val primary = messageText.isNotBlank()
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Bottom) {
        Box(modifier = Modifier.weight(1f)) {
            if (recordingButtonState == RecordingButtonState.RECORDING_CANCELABLE) {
                val cancelPx = with(LocalDensity.current) { CancelSlideDistance.toPx() }
                // slideX is zero or negative. For example, with cancelPx 300 and slideX -150 the
                // progress is 0.5, so cancelHoldProgress is 0. At -225 the progress is 0.75 and
                // cancelHoldProgress is 0.5, so the delete icon starts to show only past halfway.
                val slideProgress = (-slideX / cancelPx).coerceIn(0f, 1f)
                RecordingSlideToCancelRow(
                    duration = duration,
                    visible = true,
                    slideXPx = slideX,
                    slideProgress = slideProgress,
                    cancelHoldProgress = ((slideProgress - 0.5f) * 2f).coerceIn(0f, 1f),
                    labels = localization,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                )
            } else {
                // Every time this field gains focus it calls onStartConversation, so tapping it
                // opens the conversation.
                TextField(
                    value = messageText,
                    onValueChange = onMessageTextChanged,
                    enabled = canType,
                    singleLine = true,
                    placeholder = {
                        Text(if (conversationEndedDueInactivity) localization.conversationClosedDueInactivity else localization.enterMessage)
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSendMessage() }),
                    shape = RoundedCornerShape(24.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color(chatColors.messageBackgroundColor),
                        unfocusedContainerColor = Color(chatColors.messageBackgroundColor),
                        disabledContainerColor = Color(chatColors.messageBackgroundColor),
                        focusedTextColor = Color(chatColors.messageTextColor),
                        unfocusedTextColor = Color(chatColors.messageTextColor),
                        focusedPlaceholderColor = Color(chatColors.messageHintColor),
                        unfocusedPlaceholderColor = Color(chatColors.messageHintColor),
                        disabledPlaceholderColor = Color(chatColors.messageHintColor),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onFocusChanged { if (it.isFocused) onStartConversation() },
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (recordingButtonState == RecordingButtonState.RECORDING_CANCELABLE) {
                // The lock hint exists only while a recording can still be cancelled; its progress
                // is rise divided by the lock distance.
                val lockPx = with(LocalDensity.current) { LockRiseDistance.toPx() }
                RecordingLockPill(
                    isLocked = false,
                    lockProgress = (rise / lockPx).coerceIn(0f, 1f),
                    risePx = rise,
                    modifier = Modifier.size(width = 52.dp, height = InputBarLockHintHeight),
                )
            }
            val gesture = if (primary) {
                Modifier.clickable(enabled = canType) { onSendMessage() }
            } else {
                // Keyed on the permission and canType, so the gesture restarts with their new
                // values. The callbacks are read through the rememberUpdatedState values instead.
                Modifier.pointerInput(micPermissionGranted, canType) {
                    val cancelPx = CancelSlideDistance.toPx()
                    val lockPx = LockRiseDistance.toPx()
                    awaitEachGesture {
                        awaitFirstDown()
                        // A press while typing is disabled is swallowed, and no callback runs.
                        if (!canType) return@awaitEachGesture
                        if (!micPermissionGranted) {
                            requestMicPermission()
                            return@awaitEachGesture
                        }
                        isPressed = true
                        // Non-null when the press ended before the hold time: an up is a short press.
                        val endedEarly = withTimeoutOrNull(RECORDING_HOLD_MS) { waitForUpOrCancellation() ?: Unit }
                        // null means the hold time passed, and recording starts below.
                        if (endedEarly != null) {
                            isPressed = false
                            // A cancelled press, mapped to Unit, only resets the button. An up
                            // before 500 ms counts as a short press.
                            if (endedEarly is PointerInputChange) shortPress()
                            return@awaitEachGesture
                        }
                        startRecording()
                        recordingStateChanged(RecordingButtonState.RECORDING_CANCELABLE)
                        // Stays true only if the finger lifts or the events stop. Cancel and lock
                        // clear it, so stopRecording is not called in those cases.
                        var released = true
                        while (true) {
                            // An event with no changes ends the loop as a release.
                            val change = awaitPointerEvent().changes.firstOrNull() ?: break
                            if (!change.pressed) break
                            val delta = change.positionChange()
                            change.consume()
                            // Only leftward travel counts, clamped at 0, and only upward rise,
                            // since y falls as the finger rises. Moving back right or down lowers
                            // the progress again.
                            slideX = (slideX + delta.x).coerceAtMost(0f)
                            rise = (rise - delta.y).coerceAtLeast(0f)
                            // Cancel is checked first, so a move that crosses both distances at
                            // once cancels.
                            if (-slideX >= cancelPx) {
                                cancelRecording()
                                recordingStateChanged(RecordingButtonState.IDLE)
                                released = false
                                break
                            }
                            // Locking leaves the recorder running and hands control to
                            // RecordingLockedContent's stop button.
                            if (rise >= lockPx) {
                                recordingStateChanged(RecordingButtonState.RECORDING_LOCKED)
                                released = false
                                break
                            }
                        }
                        if (released) {
                            stopRecording()
                            recordingStateChanged(RecordingButtonState.IDLE)
                        }
                        // Runs after release, cancel and lock alike, so the next gesture starts
                        // from zero offsets.
                        isPressed = false
                        slideX = 0f
                        rise = 0f
                    }
                }
            }
            // The gesture Modifier comes after the size, so the touch area grows to 54 dp while
            // pressed.
            RecordingTrailingButton(
                primary = primary,
                isPressed = isPressed,
                isProcessing = isProcessing,
                showCornerCue = !primary && !recording,
                labels = localization,
                holdProgress = holdProgress,
                modifier = Modifier.size(if (isPressed) 54.dp else 48.dp).then(gesture),
                color = Color(if (primary) chatColors.iconSendEnabledColor else chatColors.iconRecordEnabledColor),
            )
        }
    }
}

/** One message; an assistant message is typed out once, then marked as revealed. */
@Composable
private fun MessageBubble(
    message: ChatMessage,
    chatColors: ChatColors,
    localization: ResolvedStringResources,
    onPlaySound: (ChatMessage) -> Unit,
    onMessageTypingFinished: (String) -> Unit,
) {
    val isUser = message.messageRole == MessageRole.USER
    // Only assistant messages not yet revealed are typed; user messages and revealed ones show in
    // full at once.
    val typed = !isUser && !message.typewriterRevealed
    // Remembered per message id, so a recomposition keeps the typing position.
    var shown by remember(message.id) { mutableIntStateOf(if (typed) 0 else message.content.length) }
    if (typed) {
        // Keyed on the id, so the effect types each message once while it stays composed. When it
        // finishes it reports the id, so the caller can mark the message revealed and later
        // compositions skip typing.
        LaunchedEffect(message.id) {
            while (shown < message.content.length) {
                delay(TYPING_DELAY_MS)
                shown++
            }
            onMessageTypingFinished(message.id)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    Color(if (isUser) chatColors.userMessageBackground else chatColors.assistantMessageBackground),
                    RoundedCornerShape(16.dp),
                )
                .padding(12.dp),
        ) {
            // For a user message shown is the full length, so the whole text shows.
            Text(
                text = message.content.take(shown),
                color = Color(if (isUser) chatColors.userMessageTextColor else chatColors.assistantMessageTextColor),
            )
            // A spinner while the audio loads. The play toggle appears only when there are audio
            // bytes or a non-empty audio URL.
            if (message.isAudioLoading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else if (message.ttsAudioBytes != null || !message.ttsAudioUrl.isNullOrEmpty()) {
                // Checked while playing: a click stops it, another plays it again.
                IconToggleButton(checked = message.isPlaying, onCheckedChange = { onPlaySound(message) }) {
                    Icon(
                        imageVector = if (message.isPlaying) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp,
                        contentDescription = localization.playText,
                        tint = Color(chatColors.iconPlaySoundColor),
                    )
                }
            }
        }
    }
}

/** The conversation failed before it had messages: the error and a way to start again. */
@Composable
internal fun ChatErrorLayout(
    errorMessage: String?,
    chatColors: ChatColors,
    translations: ResolvedStringResources,
    onCreateNewConversation: (() -> Unit)?,
    onHomeClick: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Falls back to a fixed English text when no error message is given.
        Text(
            text = errorMessage ?: "Some error happened. Please try to re-open the chat window.",
            color = Color(chatColors.titleColor),
        )
        Spacer(Modifier.height(16.dp))
        // Each button appears only if its callback is given.
        if (onCreateNewConversation != null) {
            Button(onClick = onCreateNewConversation) { Text(translations.startNewConversation) }
        }
        if (onHomeClick != null) {
            TextButton(onClick = onHomeClick) { Text(translations.closeConversation, color = Color(chatColors.titleColor)) }
        }
    }
}

/** The mic or send button; a ring fills while the mic is held and a spinner shows while transcribing. */
@Composable
internal fun RecordingTrailingButton(
    primary: Boolean,
    isPressed: Boolean,
    isProcessing: Boolean,
    showCornerCue: Boolean,
    labels: ResolvedStringResources,
    holdProgress: Float,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFFE91E5C),
) {
    Box(modifier = modifier.background(color, CircleShape), contentAlignment = Alignment.Center) {
        // The hold ring is drawn only while pressed, under the centre icon.
        if (isPressed) {
            CircularProgressIndicator(
                progress = { holdProgress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxSize(),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }
        when {
            // While transcribing, the spinner takes the place of both the send and the mic icon.
            isProcessing -> CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            primary -> Icon(Icons.AutoMirrored.Rounded.Send, labels.send, tint = Color.White)
            else -> Icon(Icons.Rounded.Mic, labels.pressAndHoldToRecord, tint = Color.White)
        }
        // A small up arrow in the corner hints that sliding up locks.
        if (showCornerCue) {
            Icon(
                imageVector = Icons.Rounded.KeyboardArrowUp,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(14.dp).align(Alignment.TopEnd),
            )
        }
    }
}

/** The lock hint above the mic: it rises with the finger and closes at full progress. */
@Composable
internal fun RecordingLockPill(
    isLocked: Boolean,
    lockProgress: Float,
    risePx: Float,
    modifier: Modifier = Modifier,
) {
    // The pill follows a quarter of the finger's rise; for example, 80 px of rise moves it up 20
    // px.
    Column(
        modifier = modifier
            .offset { IntOffset(0, -risePx.toInt() / 4) }
            .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(26.dp))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Icon(
            imageVector = if (isLocked || lockProgress >= 1f) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
            contentDescription = null,
            tint = Color(0xFF4F5BFF),
        )
        // The arrow fades from full to half opacity as the lock progress goes from 0 to 1.
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowUp,
            contentDescription = null,
            tint = Color(0xFF4F5BFF),
            modifier = Modifier.alpha(1f - lockProgress.coerceIn(0f, 1f) / 2f),
        )
    }
}

/** A red mic that pulses while recording. */
@Composable
internal fun PulsingRecordingMic(isRecording: Boolean, modifier: Modifier = Modifier) {
    // Opacity swings from 1 to 0.3 and back every 600 ms. The transition keeps running when not
    // recording, but the icon then stays fully opaque.
    val pulse by rememberInfiniteTransition(label = "mic").animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "micAlpha",
    )
    Icon(
        imageVector = Icons.Rounded.Mic,
        contentDescription = null,
        tint = Color(0xFFEB0000),
        modifier = modifier.alpha(if (isRecording) pulse else 1f),
    )
}

/** Bars that move while recording. */
@Composable
internal fun AnimatedRecordingWaveform(isRecording: Boolean, modifier: Modifier = Modifier) {
    val phase by rememberInfiniteTransition(label = "wave").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Restart),
        label = "wavePhase",
    )
    Row(
        modifier = modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each of the 16 bars has height 0.3 + 0.7·|sin(2π(phase + i/16))| of the row. The i/16
        // shift makes a wave that moves along the row. At phase 0, bar 4 gives sin(π/2) = 1, so
        // full height, while bar 0 gives 0.3. When not recording, every bar sits at 0.3.
        repeat(16) { index ->
            val level = if (isRecording) {
                0.3f + 0.7f * kotlin.math.abs(kotlin.math.sin((phase + index / 16f) * 2f * Math.PI.toFloat()))
            } else {
                0.3f
            }
            Box(Modifier.width(3.dp).fillMaxHeight(level).background(Color(0xFF4F5BFF), RoundedCornerShape(2.dp)))
        }
    }
}

/** Duration, the moving mic and "slide to cancel"; the row follows the finger to the left. */
@Composable
internal fun RecordingSlideToCancelRow(
    duration: String,
    visible: Boolean,
    slideXPx: Float,
    slideProgress: Float,
    cancelHoldProgress: Float,
    modifier: Modifier = Modifier,
    labels: ResolvedStringResources = previewStrings(),
) {
    // With visible false nothing is drawn, and the row takes no space.
    if (!visible) return
    Row(modifier = modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        PulsingRecordingMic(isRecording = true, modifier = Modifier.size(24.dp))
        Text(duration, modifier = Modifier.padding(horizontal = 8.dp))
        // The hint moves with the finger and fades to 30% opacity at full slide progress.
        Row(
            modifier = Modifier
                .weight(1f)
                .offset { IntOffset(slideXPx.toInt(), 0) }
                .alpha(1f - slideProgress * 0.7f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = null)
            Text(labels.slideToCancel)
        }
        // Shows as the finger nears the point where the recording is dropped.
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = labels.cancelRecording,
            tint = Color(0xFFEB0000),
            modifier = Modifier.alpha(cancelHoldProgress).scale(0.8f + 0.4f * cancelHoldProgress),
        )
    }
}

/** A locked recording runs hands-free until stop. */
@Composable
internal fun RecordingLockedContent(
    duration: String,
    isProcessing: Boolean,
    labels: ResolvedStringResources,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The mic and waveform stop moving while transcribing.
        PulsingRecordingMic(isRecording = !isProcessing, modifier = Modifier.size(24.dp))
        Text(duration, modifier = Modifier.padding(horizontal = 8.dp))
        AnimatedRecordingWaveform(isRecording = !isProcessing, modifier = Modifier.weight(1f))
        // While transcribing, the stop button is replaced by a spinner, so it cannot be pressed
        // again.
        if (isProcessing) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onStop) {
                Icon(Icons.Rounded.Stop, labels.stopRecording, tint = Color(0xFFEB0000))
            }
        }
    }
}
