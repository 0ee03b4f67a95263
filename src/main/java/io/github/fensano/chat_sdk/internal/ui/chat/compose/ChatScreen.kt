/*
 * Binds a chat view model to the Compose chat UI. ChatRoute picks a view-model store owner and
 * key, gets a ChatRouteBindings instance (a preview model in inspection mode, a ChatViewModel
 * otherwise) and collects its flows into Compose state. It runs side effects for toasts, errors,
 * host lifecycle events and the window's soft-input mode, then hands ChatScreen plain values and
 * callbacks that call back into the bindings. ChatScreen keeps the draft text, focus key and
 * recording-button state in saved state, then shows either an error layout or ChatScreenContent,
 * which passes everything on to GastroChatRoot. Voice recording starts in a coroutine job stored
 * by ChatRoute, so stopping, pausing or starting a new conversation can cancel a start that has
 * not finished.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.media.ResolvedStringResources
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatPreviewViewModel
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModel
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModelFactory
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.internal.util.findComponentActivity
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Connector that binds [ChatViewModel] to [ChatScreen], collects messages and session state,
 * and wires user actions.
 */
@Composable
fun ChatRoute(
    chatApp: ChatApp?,
    endpoints: Endpoints,
    chatColors: ChatColors?,
    chatStringResources: ChatStringResources?,
    drawableRes: DrawableRes? = null,
    languageFlags: Map<String, String>? = emptyMap(),
    /**
     * Optional stable identifier for this conversation instance.
     * It is part of the ViewModel key, so distinct values get distinct view models.
     */
    sessionInstanceKey: String? = null,
    modifier: Modifier? = Modifier,
    onError: ((Throwable) -> Unit)? = null,
    onCloseChat: (() -> Unit)? = null,
    onRestaurantSelected: ((RestaurantRedirectOption) -> Unit)? = null,
    onQrScanClick: (() -> Unit)? = null,
    onLanguageClick: ((String) -> Unit)? = null,
) {
    // Used for the microphone permission checks and for every toast shown by this route.
    val context = LocalContext.current
    // Prefer the hosting activity as the ViewModel store owner.
    val hostActivity = remember(context) { context.findComponentActivity() }
    // The lifecycle observed below, which forwards resume, pause and destroy to the bindings.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Recording-start jobs are launched in this scope, so they are cancelled when ChatRoute leaves
    // the composition.
    val scope = rememberCoroutineScope()

    // Evaluated even when a host activity is found, so ChatRoute throws IllegalStateException
    // whenever no LocalViewModelStoreOwner is provided.
    val fallbackViewModelStoreOwner =
        LocalViewModelStoreOwner.current
            ?: error("ChatRoute must be composed under a ViewModelStoreOwner (e.g. ComponentActivity or NavBackStackEntry).")
    // Keyed on both candidates, so a new activity or a new fallback owner makes the next
    // viewModel() call look in the new store.
    val chatViewModelOwner =
        remember(hostActivity, fallbackViewModelStoreOwner) {
            hostActivity ?: fallbackViewModelStoreOwner
        }

    // Context whose locale follows the conversation language. Only the toast text below uses it,
    // and it is rebuilt only when the context or the language changes.
    val stringsContext =
        remember(context, chatApp?.language) {
            context.withUiLocaleForConversationLanguage(chatApp?.language)
        }
    // Null colours and strings fall back to the light palette and the built-in labels.
    val colors = chatColors ?: ChatThemeProvider.lightChatColors
    val stringResources = chatStringResources ?: ChatStringResources()
    // Resolved here only for the short-press hint toast. ChatScreen resolves its own copy from the
    // same resources and language.
    val strings =
        remember(stringsContext, stringResources) {
            LocalizedStringResources(stringsContext, stringResources).localization
        }
    val inspectionMode = LocalInspectionMode.current
    // In inspection mode every preview shares one fixed key. Otherwise a change to the app, the
    // endpoints or the session key gives a new key, viewModel() returns a different instance from
    // the same owner, and the LaunchedEffect below stops the old instance's session.
    val viewModelStoreKey =
        remember(inspectionMode, chatApp, endpoints, sessionInstanceKey) {
            if (inspectionMode) {
                "io.github.fensano.chat_sdk.ChatVM.preview"
            } else {
                chatViewModelStoreKey(chatApp, endpoints, sessionInstanceKey)
            }
        }

    // Remembered so the same factory object is passed to viewModel() on every recomposition.
    val previewFactory = remember { ChatPreviewViewModel.Factory }
    // Both branches are typed as ChatRouteBindings, so the rest of the route runs the same way in
    // previews and in the app.
    val bindings: ChatRouteBindings =
        if (inspectionMode) {
            viewModel<ChatPreviewViewModel>(
                viewModelStoreOwner = chatViewModelOwner,
                key = viewModelStoreKey,
                factory = previewFactory,
            )
        } else {
            // The factory is used only when the owner has no model stored under the key yet. When
            // a model already exists under the key, changes to chatApp or endpoints alone do not
            // rebuild it.
            val chatViewModelFactory =
                remember(chatApp, endpoints) { ChatViewModelFactory(chatApp, endpoints) }
            viewModel<ChatViewModel>(
                viewModelStoreOwner = chatViewModelOwner,
                key = viewModelStoreKey,
                factory = chatViewModelFactory,
            )
        }
    // Holds the bindings seen by the last run of the effect below. It is plain remember, not
    // saveable, so it starts as null each time ChatRoute enters the composition.
    val previousRouteBindings = remember { mutableStateOf<ChatRouteBindings?>(null) }

    // Keyed on the activity, so when the activity changes the old soft-input mode is restored
    // before the new one is applied.
    DisposableEffect(hostActivity) {
        chatRouteWindowEffect(hostActivity)
    }
    // Stop the session of the previous bindings when a different one takes over.
    LaunchedEffect(bindings) {
        val prev = previousRouteBindings.value
        // Identity check. On the first run prev is null, and a run that gets back the same
        // instance stops nothing. Only a distinct replacement has its predecessor's session
        // stopped.
        if (prev != null && prev !== bindings) {
            prev.stopChatSession()
        }
        previousRouteBindings.value = bindings
    }

    // The initial values apply until each flow emits. Speech is treated as muted (true) until
    // isSpeechMutedFlow delivers a value.
    val chatMessages by bindings.chatMessagesFlow.collectAsState(emptyList())
    val chatUiState by bindings.messagesFlow.collectAsState(ChatUiState())
    val transcribeUi by bindings.transcribeUiState.collectAsState(TranscribeUiState())
    val isSpeechMuted by bindings.isSpeechMutedFlow.collectAsState(true)

    // Read once on first composition. After that, the permission launcher result and every
    // ON_RESUME update it, which also catches a grant changed in system settings while the app was
    // paused.
    var micPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    // Rebuilt when the bindings change, so the status callback always targets the current
    // bindings, passing the splitter's status and optional WAV bytes to updateRecordingStatus.
    val wavSplitter =
        remember(bindings) {
            RealtimeWavSplitter(
                onStatusChange = { status, wavBytes -> onRecordingStatus(bindings, status, wavBytes) },
            )
        }

    // The recording start runs in its own job: stopping cancels a start that is still pending.
    val recordingStart = remember { mutableStateOf<Job?>(null) }

    // Local overload that calls the top-level stopRecording(wavSplitter). The lifecycle observer
    // and the stop, cancel and inactivity paths all go through it, so each of them also cancels a
    // pending start.
    fun stopRecording() {
        recordingStart.value?.cancel()
        stopRecording(wavSplitter)
    }

    // The result only updates the flag. A grant does not start recording by itself; the user has
    // to press the button again.
    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            micPermissionGranted = granted
        }

    // Keyed on the transcribed text, so each new value is sent once. The same text arriving twice
    // in a row does not restart the effect, and a null value sends nothing.
    LaunchedEffect(transcribeUi.message) {
        transcribeUi.message?.let { bindings.sendMessage(it) }
    }

    // Shows each distinct transcription toast once, using the plain context rather than the
    // localized one.
    LaunchedEffect(transcribeUi.toastMessage) {
        transcribeUi.toastMessage?.let { toast ->
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        }
    }

    // Runs when the flag changes. On true it cancels recording in the bindings, stops the local
    // recorder and any pending start, and stops playback. On false it does nothing.
    LaunchedEffect(chatUiState.conversationEndedDueInactivity) {
        if (chatUiState.conversationEndedDueInactivity) {
            bindings.cancelRecording()
            stopRecording()
            bindings.stopPlayer()
        }
    }

    // Keyed on the event id rather than the message, so two errors with the same text still show
    // two toasts. Id 0 is skipped, so the first run shows nothing before any error event.
    LaunchedEffect(chatUiState.webSocketErrorEventId) {
        if (chatUiState.webSocketErrorEventId == 0L) return@LaunchedEffect
        chatUiState.webSocketErrorMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }


    // Each new non-null throwable is passed to the host's onError once. A null onError drops it.
    LaunchedEffect(chatUiState.throwable) {
        chatUiState.throwable?.let { onError?.invoke(it) }
    }

    // Keyed on the owner and the bindings, so the observer is removed and added again against the
    // current bindings whenever either changes. Adding an observer to a lifecycle that is already
    // resumed replays ON_CREATE, ON_START and ON_RESUME, so onHostResumed runs right after
    // registration.
    DisposableEffect(lifecycleOwner, bindings) {
        val observer =
            LifecycleEventObserver { _: LifecycleOwner, event ->
                when (event) {
                    // Rechecks the permission on each resume before notifying the bindings, so the
                    // mic flag passed to ChatScreen reflects changes made while paused.
                    Lifecycle.Event.ON_RESUME -> {
                        val hasMic =
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        micPermissionGranted = hasMic
                        bindings.onHostResumed()
                    }

                    // Stops the recorder and cancels a pending start before the bindings hear of
                    // the pause.
                    Lifecycle.Event.ON_PAUSE -> {
                        stopRecording()
                        bindings.onHostPaused()
                    }

                    // Destroy of the observed lifecycle owner ends the session of the bindings
                    // that are current at that moment.
                    Lifecycle.Event.ON_DESTROY -> bindings.stopChatSession()
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The loading screen shows while the view model fetches the assistant.
    val initializationState = (bindings as? ChatViewModel)?.initializationState?.collectAsState()?.value
    // The early return leaves ChatScreen out of the composition, while the effects above stay
    // active. Preview bindings are not a ChatViewModel, so the cast yields null and previews never
    // show the loading screen.
    if (initializationState?.isInitializing == true) {
        // A null modifier from the host falls back to the empty Modifier here, as it does for
        // ChatScreen.
        LoadingScreen(initializationState, colors, chatApp?.language, modifier ?: Modifier)
        return
    }

    // Every callback captures the current bindings. Start-recording stores the launched job in
    // recordingStart. Cancel asks the bindings to cancel and then stops locally. New conversation
    // cancels a pending start before resetChatSession. Short press shows the localized
    // press-and-hold hint.
    ChatScreen(
        messages = chatMessages,
        chatUiState = chatUiState,
        transcribeUiState = transcribeUi,
        chatColors = colors,
        chatStringResources = stringResources,
        conversationLanguageCode = chatApp?.language,
        languageFlags = languageFlags,
        drawableRes = drawableRes,
        modifier = modifier ?: Modifier,
        isSpeechMuted = isSpeechMuted,
        onMessageTypingFinished = { messageId -> onTypewriterRevealed(bindings, messageId) },
        onSendMessage = { text -> bindings.sendMessage(text) },
        onPlaySound = { message -> onMessagePlayClick(bindings, message) },
        onInitializeConversation = { bindings.sendInitialTriggerMessageIfNeeded() },
        onShowConversationOverlay = { bindings.showConversationOverlay() },
        // Closing the conversation hides it and tells the host.
        onHideConversationOverlay = {
            bindings.hideConversationOverlay()
            onCloseChat?.invoke()
        },
        micPermissionGranted = micPermissionGranted,
        onRequestMicPermission = {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        },
        onStartRecording = {
            recordingStart.value = scope.launch { startChatRouteRecording(bindings, wavSplitter) }
        },
        onStopRecording = { stopRecording() },
        onCancelRecording = {
            bindings.cancelRecording()
            stopRecording()
        },
        onShortPress = {
            Toast
                .makeText(context, strings.pressAndHoldToRecord, Toast.LENGTH_SHORT)
                .show()
        },
        onStartNewConversation = {
            recordingStart.value?.cancel()
            resetChatSession(bindings, wavSplitter)
        },
        onRestaurantSelected = onRestaurantSelected,
        onQrScanClick = onQrScanClick,
        onLanguageClick = onLanguageClick,
        onSpeechMuted = { muted -> onSpeechMuted(bindings, muted) },
    )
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
@Composable
internal fun ChatScreen(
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
    // ChatScreen resolves strings itself from conversationLanguageCode, so it shows localized text
    // even when called without ChatRoute, as the previews do.
    val stringsContext = remember(context, conversationLanguageCode) {
        context.withUiLocaleForConversationLanguage(conversationLanguageCode)
    }
    val localization = remember(stringsContext, chatStringResources) {
        LocalizedStringResources(stringsContext, chatStringResources).localization
    }
    // Saved in instance state, so the draft survives configuration changes. The composer reads and
    // writes it through the helpers below.
    val messageText = rememberSaveable { mutableStateOf("") }
    // A counter whose value has no meaning of its own. Each increment tells the composer to
    // request input focus again.
    val inputFocusRequestKey = rememberSaveable { mutableIntStateOf(0) }
    // Starts at IDLE and is reset to IDLE when a new conversation starts.
    val recordingButtonState = rememberSaveable { mutableStateOf(RecordingButtonState.IDLE) }
    // Shared with ChatScreenContent so the effect below can scroll the rendered list.
    val listState = rememberLazyListState()
    // Used only to scroll the list after a message finishes its typing reveal.
    val coroutineScope = rememberCoroutineScope()

    // Scroll to the newest message whenever the message count changes.
    LaunchedEffect(messages.size) {
        // Guards the empty case, where lastIndex would be -1. With 3 messages the list animates to
        // index 2. Replacing content without changing the count does not scroll.
        if (messages.isEmpty()) return@LaunchedEffect
        listState.animateScrollToItem(messages.lastIndex)
    }

    // The window colour is drawn by the background modifier, so the Surface itself is transparent.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .background(Color(chatColors.windowBackground)),
        color = Color.Transparent,
    ) {
        // Needs more than one message. With a throwable and a single message (size 1) the error
        // layout replaces everything; with two or more, the conversation stays visible.
        val hasMessages = messages.size > 1
        if (chatUiState.throwable != null && !hasMessages) {
            // The error text comes from chatUiState.message, not from the throwable. Both buttons
            // reuse the host callbacks, and each may be null.
            ChatErrorLayout(
                errorMessage = chatUiState.message,
                chatColors = chatColors,
                translations = localization,
                onCreateNewConversation = onStartNewConversation,
                onHomeClick = onHideConversationOverlay,
            )
        } else {
            // An error during an existing conversation keeps the list and composer on screen; the
            // host hears of it through onError.
            ChatScreenContent(
                chatUiState = chatUiState,
                onStartNewConversation = onStartNewConversation,
                messages = messages,
                transcribeUiState = transcribeUiState,
                chatColors = chatColors,
                localization = localization,
                drawableRes = drawableRes ?: DrawableRes(),
                listState = listState,
                recordingButtonStateHolder = recordingButtonState,
                messageTextState = messageText,
                onInitializeConversation = onInitializeConversation ?: {},
                onShowConversationOverlay = onShowConversationOverlay ?: {},
                inputFocusRequestKeyState = inputFocusRequestKey,
                isSpeechMuted = isSpeechMuted,
                onMessageTypingFinished = onMessageTypingFinished ?: {},
                coroutineScope = coroutineScope,
                onSendMessage = onSendMessage,
                onPlaySound = onPlaySound,
                onStartRecording = onStartRecording,
                onStopRecording = onStopRecording,
                onCancelRecording = onCancelRecording,
                onShortPress = onShortPress,
                onRestaurantSelected = onRestaurantSelected ?: {},
                focusManager = focusManager,
                onHideConversationOverlay = onHideConversationOverlay ?: {},
                conversationLanguageCode = conversationLanguageCode,
                languageFlags = languageFlags.orEmpty(),
                onQrScanClick = onQrScanClick ?: {},
                onLanguageClick = onLanguageClick ?: {},
                onRequestMicPermission = onRequestMicPermission ?: {},
                micPermissionGranted = micPermissionGranted,
                onSpeechMuted = onSpeechMuted ?: {},
            )
        }
    }
}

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
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
    messageTextState: MutableState<String>,
    onInitializeConversation: () -> Unit,
    onShowConversationOverlay: () -> Unit,
    inputFocusRequestKeyState: MutableIntState,
    isSpeechMuted: Boolean,
    onMessageTypingFinished: (String) -> Unit,
    coroutineScope: CoroutineScope,
    onSendMessage: (String) -> Unit,
    onPlaySound: (ChatMessage) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onShortPress: () -> Unit,
    onRestaurantSelected: (RestaurantRedirectOption) -> Unit,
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
    val restaurantOptions = chatUiState.restaurantOptions
    val assistantMetadataResolved = chatUiState.assistantMetadataResolved
    val assistantName = chatUiState.assistantName
    val assistantHeroImageUrl = chatUiState.assistantHeroImageUrl
    val assistantBackgroundImageUrl = chatUiState.assistantBackgroundImageUrl
    // Reading the holders' values here subscribes this composable, so typing, focus requests and
    // button-state changes recompose GastroChatRoot.
    val messageText = readMessageText(messageTextState)
    val conversationStarted = chatUiState.conversationStarted
    val conversationOverlayVisible = chatUiState.conversationOverlayVisible
    val inputFocusRequestKey = readInputFocusRequestKey(inputFocusRequestKeyState)
    val recordingButtonState = readRecordingButtonState(recordingButtonStateHolder)
    val connected = chatUiState.connected
    // Ended-for-inactivity is passed down here, while ChatRoute's effect separately stops
    // recording and playback when it turns true.
    val conversationEndedDueInactivity = chatUiState.conversationEndedDueInactivity

    // There are two send paths. onSendMessage sends the composer draft through
    // sendMessageAndShowOverlay, while sendMessageCallback is the raw sender that takes text
    // directly without touching the draft.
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
            setRecordingButtonState(recordingButtonStateHolder, state)
        },
        onMessageTextChanged = { text ->
            setMessageText(messageTextState, text)
        },
        onStartConversation = {
            if (!chatUiState.conversationOverlayVisible) {
                // Acts only while the overlay is hidden, so a repeated start tap with the overlay
                // open does nothing. The trigger message is requested before the overlay is shown.
                onInitializeConversation()
                onShowConversationOverlay()
                // Bumps the focus key, for example from 0 to 1, so the composer takes focus once
                // the overlay opens.
                writeInputFocusRequestKey(
                    inputFocusRequestKeyState,
                    readInputFocusRequestKey(inputFocusRequestKeyState) + 1,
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
                messageTextState = messageTextState,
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
                // Built only when a new-conversation callback exists. A null callback passes null
                // straight through to GastroChatRoot.
                startNewConversationAndReset(
                    startNewConversation = startNew,
                    messageTextState = messageTextState,
                    recordingButtonStateHolder = recordingButtonStateHolder,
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

// Small callback helpers used by ChatScreen: they reset, update and send the message text and
// recording state, and handle typing completion.
private fun startNewConversationAndReset(
    startNewConversation: () -> Unit,
    messageTextState: MutableState<String>,
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
) {
    // Clears the draft and returns the button to IDLE before the session is restarted, so the new
    // conversation starts with an empty composer.
    messageTextState.value = ""
    recordingButtonStateHolder.value = RecordingButtonState.IDLE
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
    // Notifies the owner first, then scrolls using the list captured at composition. With 5
    // messages it animates to index 4, and an empty list skips the scroll.
    onMessageTypingFinished(messageId)
    if (messages.isNotEmpty()) {
        // Keep the newest message in view once typing completes.
        coroutineScope.launch {
            listState.animateScrollToItem(messages.size - 1)
        }
    }
}

private fun sendMessageAndShowOverlay(
    onShowConversationOverlay: () -> Unit,
    onSendMessage: (String) -> Unit,
    messageTextState: MutableState<String>,
) {
    // Whitespace-only drafts send nothing and leave the draft as it is. A draft of "  hi " sends
    // "hi", shows the overlay before sending, and clears the draft after the send call returns.
    val trimmedText = messageTextState.value.trim()
    if (trimmedText.isNotEmpty()) {
        onShowConversationOverlay()
        onSendMessage(trimmedText)
        messageTextState.value = ""
    }
}

private fun isSpeechMuted(isSpeechMutedState: State<Boolean>): Boolean = isSpeechMutedState.value

private fun isMicPermissionGranted(micPermissionGranted: MutableState<Boolean>): Boolean =
    micPermissionGranted.value

private fun setMicPermissionGranted(micPermissionGranted: MutableState<Boolean>, granted: Boolean) {
    micPermissionGranted.value = granted
}

private fun onRecordingStatus(
    bindings: ChatRouteBindings,
    status: RealtimeWavSplitter.Status,
    data: ByteArray?,
) {
    // Bridges the splitter's callback to the bindings, passing the status and the optional WAV
    // bytes unchanged.
    bindings.updateRecordingStatus(status, data)
}

private fun onMicPermissionResult(micPermissionGranted: MutableState<Boolean>, granted: Boolean) {
    setMicPermissionGranted(micPermissionGranted, granted)
}

private fun refreshMicPermission(context: Context, micPermissionGranted: MutableState<Boolean>) {
    setMicPermissionGranted(
        micPermissionGranted,
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    )
}

internal fun stopRecording(realtimeWavSplitter: RealtimeWavSplitter) {
    // Shared stop step used by ChatRoute's local stopRecording and by resetChatSession.
    realtimeWavSplitter.stop()
}

private fun resetChatSession(bindings: ChatRouteBindings, realtimeWavSplitter: RealtimeWavSplitter) {
    // Order of reset: the bindings cancel their recording, the local recorder stops, and only then
    // does a new session start, so no audio from the old recording reaches the new session.
    bindings.cancelRecording()
    stopRecording(realtimeWavSplitter)
    bindings.startNewConversationSession()
}

// Forwards host resume/pause to the bindings, refreshing the mic permission on resume
// and stopping any recording on pause.
private fun DisposableEffectScope.observeHostLifecycle(
    lifecycleOwner: LifecycleOwner,
    bindings: ChatRouteBindings,
    context: Context,
    micPermissionGranted: MutableState<Boolean>,
    realtimeWavSplitter: RealtimeWavSplitter,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                bindings.onHostResumed()
                refreshMicPermission(context, micPermissionGranted)
            }

            Lifecycle.Event.ON_PAUSE -> {
                bindings.onHostPaused()
                stopRecording(realtimeWavSplitter)
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopRecording(realtimeWavSplitter)
    }
}

private fun onTypewriterRevealed(bindings: ChatRouteBindings, messageId: String) {
    // Passes the id of the message whose typewriter reveal has finished to the bindings.
    bindings.markTypewriterRevealed(messageId)
}

private fun onSendMessage(bindings: ChatRouteBindings, text: String) {
    bindings.sendMessage(text)
}

private fun onMessagePlayClick(bindings: ChatRouteBindings, message: ChatMessage) {
    // Passes the tapped message to the bindings, which decide how to play it.
    bindings.onMessagePlayClick(message)
}

private fun onSpeechMuted(bindings: ChatRouteBindings, muted: Boolean) {
    // Forwards the mute toggle. The displayed state comes back through isSpeechMutedFlow.
    bindings.onSpeechMuted(muted)
}

private val ignoreText: (String) -> Unit = {}

/**
 * Read and write helpers over the composer state holders. Reading through them inside a composable
 * still subscribes that composable.
 */
private fun readMessageText(messageTextState: MutableState<String>): String = messageTextState.value

private fun setMessageText(messageTextState: MutableState<String>, text: String) {
    messageTextState.value = text
}

private fun readInputFocusRequestKey(inputFocusRequestKeyState: MutableIntState): Int =
    inputFocusRequestKeyState.intValue

private fun writeInputFocusRequestKey(inputFocusRequestKeyState: MutableIntState, key: Int) {
    inputFocusRequestKeyState.intValue = key
}

private fun readRecordingButtonState(
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
): RecordingButtonState = recordingButtonStateHolder.value

private fun setRecordingButtonState(
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
    state: RecordingButtonState,
) {
    recordingButtonStateHolder.value = state
}

// Stops playback and waits briefly before the recorder starts.
@SuppressLint("MissingPermission")
internal suspend fun startRecording(
    realtimeWavSplitter: RealtimeWavSplitter,
    bindings: ChatRouteBindings,
) {
    // Playback is stopped first so the player's output is not what the recorder starts with.
    bindings.stopPlayer()
    // delay is cancellable, so a caller cancelled during this fixed 80 ms pause returns here and
    // the recorder is never started.
    delay(80L)
    realtimeWavSplitter.start()
}

// Trimmed app language, falling back to "en" when missing or blank.
private fun sessionLanguageKey(chatApp: ChatApp?): String =
    chatApp?.language?.trim()?.ifEmpty { null } ?: "en"

/**
 * Joins five parts with "|" behind a fixed prefix. A language of " fr " with assistant "a1" and no
 * client id gives prefix + "fr|a1||" + httpBaseUrl + "|". A null or blank language becomes "en",
 * so both produce the same key.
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

/**
 * Two messages make hasMessages true, so this preview renders the conversation content with the
 * dark palette.
 */
@Preview(name = "Chat · default", widthDp = 360, showBackground = true, backgroundColor = 0xFFCCCCCC)
@Composable
private fun ChatScreenPreview() {
    ChatScreen(
        messages = listOf(
            ChatMessage("1", "Hello, how can I help you today?", "bot", MessageRole.ASSISTANT),
            ChatMessage("2", "I need some information about your services.", "me", MessageRole.USER),
        ),
        chatUiState = ChatUiState(
            connected = true,
        ),
        transcribeUiState = TranscribeUiState(),
        chatColors = ChatThemeProvider.getDarkChatColors(),
        chatStringResources = ChatStringResources(),
        drawableRes = null,
        modifier = Modifier,
        onSendMessage = {},
        onPlaySound = {},
        onStartRecording = {},
        onStopRecording = {},
        onCancelRecording = {},
        onShortPress = {},
        onHideConversationOverlay = {},
    )
}

/**
 * Adds assistant recommendation labels and the preview drawables for the conversation background
 * and hero image.
 */
@Preview(
    name = "Chat · recommendations + assets",
    widthDp = 360,
    heightDp = 640,
    showBackground = true,
    backgroundColor = 0xFFCCCCCC,
)
@Composable
private fun ChatScreenPreviewWithRecommendations() {
    // The first message carries three recommendation labels, and the second echoes one of them as
    // the user's reply.
    val sampleMessages = listOf(
        ChatMessage(
            id = "1",
            content = "Izaberi restoran:",
            senderId = "bot",
            messageRole = MessageRole.ASSISTANT,
            recommendationLabels = listOf(
                "Sample Grill Co.",
                "DEMO BURGER",
                "EXAMPLE BISTRO",
            ),
        ),
        ChatMessage(
            id = "2",
            content = "Sample Grill Co.",
            senderId = "me",
            messageRole = MessageRole.USER,
        ),
    )
    // Also passes onRestaurantSelected, so the recommendation callback is non-null in this
    // preview.
    ChatScreen(
        messages = sampleMessages,
        chatUiState = ChatUiState(
            connected = true,
        ),
        transcribeUiState = TranscribeUiState(),
        chatColors = ChatThemeProvider.darkChatColors,
        chatStringResources = ChatStringResources(),
        drawableRes = DrawableRes(
            conversationBackgroundImage = R.drawable.rtcs_preview_conversation_background,
            botHeroImage = R.drawable.rtcs_preview_hero,
        ),
        modifier = Modifier,
        onSendMessage = {},
        onPlaySound = {},
        onRestaurantSelected = {},
        onStartRecording = {},
        onStopRecording = {},
        onCancelRecording = {},
        onShortPress = {},
        onHideConversationOverlay = {},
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
    // With no host activity, or an activity without a window, the effect only registers an empty
    // dispose.
    val window: Window? = hostActivity?.window
    return if (window == null) {
        onDispose { }
    } else {
        // Saved so dispose can restore the exact mode the host had, including its non-adjust bits.
        val previous = window.attributes.softInputMode
        // Clears only the adjust bits and sets ADJUST_RESIZE, keeping the state bits. For example,
        // STATE_HIDDEN or ADJUST_PAN becomes STATE_HIDDEN or ADJUST_RESIZE.
        val resizeSoftInputMode =
            (previous and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        window.setSoftInputMode(resizeSoftInputMode)
        // Restores the saved value when the activity key changes or ChatRoute leaves the
        // composition.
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
