package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatPreviewViewModel
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModel
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModelFactory
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.internal.util.findComponentActivity
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import kotlinx.coroutines.launch

/**
 * Connector that binds [ChatViewModel] to [ChatScreen], collects messages and session state,
 * and wires user actions.
 */
@Composable
fun ChatRoute(
    chatApp: ChatApp?,
    endpoints: Endpoints,
    chatColors: ChatColors,
    chatStringResources: ChatStringResources,
    drawableRes: DrawableRes? = null,
    languageFlags: Map<String, String> = emptyMap(),
    /**
     * Optional stable identifier for this conversation instance.
     * It is part of the ViewModel key, so distinct values get distinct view models.
     */
    sessionInstanceKey: String? = null,
    modifier: Modifier = Modifier,
    onError: ((Throwable) -> Unit)? = null,
    onCloseChat: (() -> Unit)? = null,
    onRestaurantSelected: ((RestaurantRedirectOption) -> Unit)? = null,
    onQrScanClick: (() -> Unit)? = null,
    onLanguageClick: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Prefer the hosting activity as the ViewModel store owner.
    val hostActivity = remember(context) { context.findComponentActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Composing outside any ViewModelStoreOwner fails fast here. Without one, the viewModel calls
    // below would have nowhere to store their instances.
    val fallbackViewModelStoreOwner =
        LocalViewModelStoreOwner.current
            ?: error("ChatRoute must be composed under a ViewModelStoreOwner (e.g. ComponentActivity or NavBackStackEntry).")
    // The hosting activity wins over the local owner, such as a navigation entry. The view model
    // then lives as long as the activity, and the store key is what separates conversations.
    val chatViewModelOwner =
        remember(hostActivity, fallbackViewModelStoreOwner) {
            hostActivity ?: fallbackViewModelStoreOwner
        }

    val stringsContext =
        remember(context, chatApp?.language) {
            withUiLocaleForConversationLanguage(context, chatApp?.language)
        }
    val strings =
        remember(stringsContext, chatStringResources) {
            LocalizedStringResources(stringsContext, chatStringResources).localization
        }
    val inspectionMode = LocalInspectionMode.current
    // Previews share one fixed key. Real sessions get a key derived from the app, the endpoints
    // and the optional instance key, so a change to any of them yields a different view model.
    val viewModelStoreKey =
        remember(inspectionMode, chatApp, endpoints, sessionInstanceKey) {
            if (inspectionMode) {
                "io.github.fensano.chat_sdk.ChatVM.preview"
            } else {
                chatViewModelStoreKey(chatApp, endpoints, sessionInstanceKey)
            }
        }

    val previewFactory = remember { ChatPreviewViewModel.Factory }
    val bindings: ChatRouteBindings =
        if (inspectionMode) {
            viewModel<ChatPreviewViewModel>(
                viewModelStoreOwner = chatViewModelOwner,
                key = viewModelStoreKey,
                factory = previewFactory,
            )
        } else {
            // The factory is used only when no view model exists yet under this key.
            val chatViewModelFactory =
                remember(chatApp, endpoints) { ChatViewModelFactory(chatApp, endpoints) }
            viewModel<ChatViewModel>(
                viewModelStoreOwner = chatViewModelOwner,
                key = viewModelStoreKey,
                factory = chatViewModelFactory,
            )
        }
    // Holds the bindings seen on the previous run, so a swap can be detected across
    // recompositions.
    val previousRouteBindings = remember { mutableStateOf<ChatRouteBindings?>(null) }

    DisposableEffect(hostActivity) {
        onDispose {}
    }
    // Stop the session of the previous bindings when a different one takes over.
    LaunchedEffect(bindings) {
        val prev = previousRouteBindings.value
        // On the first run prev is null, so nothing is stopped. The comparison is by identity, so
        // only a genuinely new instance stops the old session.
        if (prev != null && prev !== bindings) {
            prev.stopChatSession()
        }
        previousRouteBindings.value = bindings
    }

    // These initial values show until each flow emits. Speech starts muted.
    val chatMessages by bindings.chatMessagesFlow.collectAsState(emptyList())
    val chatUiState by bindings.messagesFlow.collectAsState(ChatUiState())
    val transcribeUi by bindings.transcribeUiState.collectAsState(TranscribeUiState())
    val isSpeechMuted by bindings.isSpeechMutedFlow.collectAsState(true)

    // This is read once at first composition. After that it is refreshed by the permission
    // launcher result and on every ON_RESUME.
    var micPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    // The splitter is rebuilt when the bindings change, so finalized chunks always reach the
    // current bindings.
    val wavSplitter =
        remember(bindings) {
            RealtimeWavSplitter(
                onChunkFinalized = { status, wavBytes -> bindings.onWavChunkReady(status, wavBytes) },
            )
        }

    fun stopRecording() {
        wavSplitter.stopAndFlushFinalChunk()
    }

    // stopRecording flushes the last chunk to the bindings, and here that happens after the reset.
    fun resetChatSession() {
        bindings.resetChatSession()
        stopRecording()
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            micPermissionGranted = granted
        }

    // This is keyed on the text, so the same transcript arriving twice in a row is sent only once.
    // A null message sends nothing.
    LaunchedEffect(transcribeUi.message) {
        transcribeUi.message?.let { bindings.sendMessage(it) }
    }

    LaunchedEffect(transcribeUi.toastMessage) {
        transcribeUi.toastMessage?.let { toast ->
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        }
    }

    // This fires only when the flag turns true. Recording is cancelled first, then any pending
    // chunk is flushed, then playback stops.
    LaunchedEffect(chatUiState.conversationEndedDueInactivity) {
        if (chatUiState.conversationEndedDueInactivity) {
            bindings.cancelRecording()
            stopRecording()
            bindings.stopPlayer()
        }
    }

    // This is keyed on an event id rather than the text, so an identical error message can show
    // again. An id of 0 means no error.
    LaunchedEffect(chatUiState.webSocketErrorEventId) {
        if (chatUiState.webSocketErrorEventId == 0L) return@LaunchedEffect
        chatUiState.webSocketErrorMessage?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }


    LaunchedEffect(chatUiState.throwable) {
        chatUiState.throwable?.let { onError?.invoke(it) }
    }

    // The observer is re-registered whenever the lifecycle owner or the bindings change.
    DisposableEffect(lifecycleOwner, bindings) {
        val observer =
            LifecycleEventObserver { _: LifecycleOwner, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // Permission is re-checked on resume because it may have been changed
                        // while the host was in the background.
                        val hasMic =
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        micPermissionGranted = hasMic
                        bindings.onHostResume(hasExternalAudioRequestPermission = hasMic)
                    }

                    // Recording stops before the bindings are told about the pause.
                    Lifecycle.Event.ON_PAUSE -> {
                        stopRecording()
                        bindings.onHostPause()
                    }

                    Lifecycle.Event.ON_DESTROY -> bindings.stopChatSession()
                    else -> Unit
                }
            }
        // addObserver replays events up to the current state, so an already-resumed host gets
        // ON_RESUME immediately.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    ChatScreen(
        messages = chatMessages,
        chatUiState = chatUiState,
        transcribeUiState = transcribeUi,
        chatColors = chatColors,
        chatStringResources = chatStringResources,
        locale = chatApp?.language,
        languageFlags = languageFlags,
        drawableResources = drawableRes,
        modifier = modifier,
        isSpeechMuted = isSpeechMuted,
        onSendMessage = { text -> bindings.sendMessage(text) },
        onQuickSuggestionClick = { bindings.sendMessage(it) },
        onPlayAgainTts = { message -> bindings.playTextToSpeech(message) },
        onRetryInitialTrigger = { bindings.sendInitialTriggerMessageIfNeeded() },
        onShowConversationOverlay = { bindings.showConversationOverlay() },
        onHideConversationOverlay = { bindings.hideConversationOverlay() },
        onRecordAudioPermissionRequest = {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        },
        onEvaluateChat = { scope.launch { bindings.sendInitialTriggerMessageIfNeeded() } },
        onCancelConversationRecording = {
            bindings.cancelRecording()
            stopRecording()
        },
        hasMicPermission = micPermissionGranted,
        onStopWavRecording = { stopRecording() },
        onPermissionDeniedMicTap = {
            android.widget.Toast
                .makeText(context, strings.pressAndHoldToRecord, android.widget.Toast.LENGTH_SHORT)
                .show()
        },
        onStartNewConversation = {
            resetChatSession()
        },
        onRestaurantSelected = onRestaurantSelected,
        onQrScanClick = onQrScanClick,
        onLanguageClick = onLanguageClick,
        onSpeechMutedChange = { muted -> bindings.setSpeechMuted(muted) },
    )
}
