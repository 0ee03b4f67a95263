/*
 * Drives one chat screen. On creation it decodes the app and endpoint settings from saved state,
 * resolves the assistant through the real-time service, and publishes progress, metadata and
 * errors through state flows that the UI collects. Sent text is added to the message list and
 * passed to the service. The reply, the merged restaurant options and, when a voice matches the
 * language, synthesized audio are then written back into the flows. Playback is coordinated
 * between the AudioPlayer callback, a currently-playing id and an atomic flag, while a recording
 * flag blocks playback and finished audio goes to transcription.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.fensano.chat_sdk.internal.RealTimeChatService
import io.github.fensano.chat_sdk.internal.WebSocketConnectionState
import io.github.fensano.chat_sdk.internal.media.AudioPlayer
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.GeneralAssistant
import io.github.fensano.chat_sdk.internal.model.MessageContentType
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.model.selectVoiceForLanguage
import io.github.fensano.chat_sdk.internal.model.toRestaurantRedirectOptions
import io.github.fensano.chat_sdk.internal.model.welcomeMessageForLanguage
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction fails at once when the saved state has no endpoints. A missing chatApp only
 * surfaces later, when setup runs and reports it as an initialization error.
 */
internal class ChatViewModel(savedStateHandle: SavedStateHandle) : ViewModel(), ChatRouteBindings {

    /**
     * Every coroutine launched with this context has its exceptions silently swallowed. Setup runs
     * with setupCoroutineContext instead.
     */
    private val mCoroutineContext = Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }
    /**
     * A setup that throws (missing app, empty assistantId, inactive assistant) ends the
     * initialization and is shown as the chat's error, so the loading screen does not stay.
     */
    private val setupCoroutineContext = Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
        _initializationState.value = _initializationState.value.copy(isInitializing = false, error = throwable)
        // The same throwable is copied into the chat state, so both the initialization state and
        // the chat's message fields show the setup failure.
        _messagesFlow.value = _messagesFlow.value.copy(message = throwable.message, throwable = throwable)
    }
    /**
     * Never reassigned, so every new session restores chatApp from it. Malformed JSON makes
     * decodeFromString throw during construction.
     */
    private val originalChatApp: ChatApp? = savedStateHandle.get<String>("chatApp")?.let { chatAppJson ->
        Json.decodeFromString<ChatApp>(chatAppJson)
    }
    /**
     * Unlike chatApp, absent endpoints throw NullPointerException here rather than being reported
     * through the initialization state.
     */
    private val endpoints = savedStateHandle.get<String>("endpoints")?.let { endpointsJson ->
        Json.decodeFromString<Endpoints>(endpointsJson)
    } ?: throw NullPointerException("Endpoints parameters can not be null!")

    private val realTimeChatService = RealTimeChatService(endpoints = endpoints, scope = viewModelScope)
    /**
     * Set by setup and reset by a new session. Sending, the welcome message and transcription all
     * read this copy and return early while it is null.
     */
    private var chatApp: ChatApp? = originalChatApp

    private val _chatMessagesFlow = MutableStateFlow<List<ChatMessage>>(listOf())
    override val chatMessagesFlow: StateFlow<List<ChatMessage>> = _chatMessagesFlow
    /**
     * Starts muted, so replies are not played automatically until the user unmutes or taps a
     * message's play control.
     */
    private val _isSpeechMutedFlow = MutableStateFlow(true)
    override val isSpeechMutedFlow: StateFlow<Boolean> = _isSpeechMutedFlow
    /**
     * Internal so the recording flow can write transcription results and toasts into it.
     */
    internal val _transcribeSpeechState = MutableStateFlow(TranscribeUiState())
    override val transcribeUiState: StateFlow<TranscribeUiState> = _transcribeSpeechState
    private val _messagesFlow = MutableStateFlow(ChatUiState())
    override val messagesFlow: StateFlow<ChatUiState> = _messagesFlow
    private val _initializationState = MutableStateFlow(InitializationState())
    val initializationState: StateFlow<InitializationState> = _initializationState
    internal val _isAudioPlaying = MutableStateFlow(false)
    val isAudioPlaying: StateFlow<Boolean> = _isAudioPlaying

    private var generalAssistant: GeneralAssistant? = null
    private var setupJob: Job? = null
    private var audioPlayer: AudioPlayer? = null
    /**
     * Read synchronously by stopPlayer. The public flow is updated from launched coroutines, so it
     * can briefly lag behind this flag.
     */
    private val isAudioPlayingAtomic = AtomicBoolean(false)
    /**
     * Set synchronously in updateRecordingStatus. While it is true, both automatic and tapped
     * playback requests are ignored.
     */
    private val isRecording = AtomicBoolean(false)
    /**
     * Set by cancelRecording and cleared again whenever a new recording starts.
     */
    internal val discardRecording = AtomicBoolean(false)
    /**
     * Its compareAndSet lets the welcome message be added only once per session;
     * startNewConversationSession sets it back to false.
     */
    private val initialTriggerSent = AtomicBoolean(false)
    /**
     * The id of the message currently marked as playing, or null when none is. playOrStopMessage
     * uses it to decide between toggling off and switching to another message.
     */
    private var currentlyPlayingMessageId: String? = null

    init {
        // Launched with the setup context so that any exception becomes the chat's error instead
        // of being swallowed.
        setupJob = viewModelScope.launch(setupCoroutineContext) {
            runFullSetup()
        }
    }

    /**
     * Rewrites every message so that only the matching id is flagged as playing. For example, with
     * a list a, b, c and id b, the result is false, true, false.
     */
    internal suspend fun markMessageAsPlaying(messageId: String) {
        currentlyPlayingMessageId = messageId

        val updatedList = _chatMessagesFlow.value.map { msg ->
            if (msg.id == messageId) {
                msg.copy(isPlaying = true)
            } else {
                msg.copy(isPlaying = false)
            }
        }
        _chatMessagesFlow.emit(updatedList)
    }

    /**
     * Clears the flag on every message, then resets the id and both playing indicators. The flow
     * emission runs in its own coroutine.
     */
    internal suspend fun clearCurrentPlayingMessage() {
        val updatedList = _chatMessagesFlow.value.map { msg ->
            msg.copy(isPlaying = false)
        }
        _chatMessagesFlow.emit(updatedList)
        currentlyPlayingMessageId = null
        isAudioPlayingAtomic.set(false)
        viewModelScope.launch(mCoroutineContext) {
            _isAudioPlaying.emit(false)
        }
    }

    /**
     * Steps run in a fixed order: wait for any old setup to stop, stop audio, reset every flow and
     * the session fields, then launch a fresh setup.
     */
    override fun startNewConversationSession() {
        viewModelScope.launch(mCoroutineContext) {
            // Joining the cancelled setup ensures it cannot emit COMPLETE or store an assistant
            // after the reset below.
            setupJob?.cancelAndJoin()
            audioPlayer?.stop()
            clearCurrentPlayingMessage()

            _chatMessagesFlow.emit(emptyList())
            _messagesFlow.emit(ChatUiState())
            _initializationState.emit(InitializationState())
            _transcribeSpeechState.emit(TranscribeUiState())

            chatApp = originalChatApp
            generalAssistant = null
            realTimeChatService.resetGeneralChatSession()
            initialTriggerSent.set(false)

            currentlyPlayingMessageId = null
            isAudioPlayingAtomic.set(false)
            _isAudioPlaying.emit(false)

            setupJob = viewModelScope.launch(setupCoroutineContext) {
                runFullSetup()
            }
        }
    }

    /**
     * Also marks the conversation as started. Nothing here clears that flag; only a new session's
     * fresh ChatUiState does.
     */
    override fun showConversationOverlay() {
        _messagesFlow.value = _messagesFlow.value.copy(conversationStarted = true, conversationOverlayVisible = true)
    }

    /**
     * Stops playback first so audio does not keep playing behind the hidden overlay.
     */
    override fun hideConversationOverlay() {
        stopPlayer()
        _messagesFlow.value = _messagesFlow.value.copy(conversationOverlayVisible = false)
    }

    /**
     * Advances through INITIALIZING, RESOLVING_ASSISTANT and COMPLETE. Any exception skips
     * COMPLETE and, when launched from init or a new session, reaches the setup handler.
     */
    internal suspend fun runFullSetup() {
        println("Init ChatViewModel")
        _initializationState.emit(
            InitializationState(
                isInitializing = true,
                progress = InitializationStep.INITIALIZING.progress,
                currentStep = InitializationStep.INITIALIZING
            )
        )
        // The player is created only once and kept across new sessions, because the reset never
        // clears audioPlayer.
        if (audioPlayer == null) {
            // Statuses that arrive without a message are only logged. PLAYING sets both playing
            // indicators and marks the message; STOPPED clears it. Any other status just sets the
            // indicators to false.
            audioPlayer = AudioPlayer(onPlayingStatusChanged = { status, chatMessage ->
                Log.d(this@ChatViewModel::class.simpleName, "AUDIO PLAYER STATUS: $status - message: $chatMessage")
                if (chatMessage != null) {
                    val isPlaying = status == AudioPlayer.PlayStatus.PLAYING
                    isAudioPlayingAtomic.set(isPlaying)
                    viewModelScope.launch(mCoroutineContext) {
                        _isAudioPlaying.emit(isPlaying)
                    }
                    when (status) {
                        AudioPlayer.PlayStatus.PLAYING -> {
                            viewModelScope.launch(mCoroutineContext) {
                                markMessageAsPlaying(chatMessage.id)
                            }
                        }
                        AudioPlayer.PlayStatus.STOPPED -> {
                            viewModelScope.launch(mCoroutineContext) {
                                clearCurrentPlayingMessage()
                            }
                        }
                    }
                }
            })
        }
        _initializationState.emit(
            InitializationState(
                isInitializing = true,
                progress = InitializationStep.RESOLVING_ASSISTANT.progress,
                currentStep = InitializationStep.RESOLVING_ASSISTANT
            )
        )

        // These throws end setup through the setup handler, which records the error and stops the
        // initializing state.
        val app = originalChatApp ?: throw IllegalStateException("ChatApp parameters can not be null!")
        // A whitespace-only id counts as missing: "  " trims to empty and throws.
        val assistantId = app.assistantId.trim().takeIf { it.isNotEmpty() }
            ?: throw IOException("assistantId is required for general chat")

        val assistant = realTimeChatService.getAssistant(assistantId, app)
        if (!assistant.isActive) throw IOException("Assistant is inactive")

        generalAssistant = assistant
        chatApp = app

        // Marks the chat as connected and subscribed directly, which unblocks sendMessage and the
        // welcome trigger. The name prefers the avatar's name, and the background prefers the
        // mobile image; blank values count as absent.
        _messagesFlow.value = _messagesFlow.value.copy(
            connected = true,
            webSocketConnectionState = WebSocketConnectionState.SUBSCRIBED,
            message = null,
            assistantMetadataResolved = true,
            assistantName = cleanText(assistant.avatar?.name) ?: cleanText(assistant.name),
            assistantHeroImageUrl = cleanUrl(assistant.iconUrl),
            assistantBackgroundImageUrl = cleanUrl(assistant.avatar?.backgroundImageMobile)
                ?: cleanUrl(assistant.avatar?.backgroundImage),
            throwable = null
        )
        _initializationState.emit(
            InitializationState(
                isInitializing = false,
                progress = InitializationStep.COMPLETE.progress,
                currentStep = InitializationStep.COMPLETE
            )
        )
    }

    /**
     * Ignored after an inactivity end, while not connected, or for blank text. For example, "  hi
     * " is sent as "hi".
     */
    override fun sendMessage(message: String) {
        if (_messagesFlow.value.conversationEndedDueInactivity) return
        if (!_messagesFlow.value.connected) return
        val text = message.trim()
        if (text.isEmpty()) return

        // The overlay is shown and audio stopped synchronously, before the network call is
        // launched.
        showConversationOverlay()
        stopPlayer()
        viewModelScope.launch(mCoroutineContext) {
            sendGeneralMessage(text, displayUserMessage = true)
        }
    }

    override fun sendInitialTriggerMessageIfNeeded() {
        if (_messagesFlow.value.conversationEndedDueInactivity) return
        if (!_messagesFlow.value.connected) return
        if (!initialTriggerSent.compareAndSet(false, true)) return

        viewModelScope.launch(mCoroutineContext) {
            addInitialWelcomeMessage()
        }
    }

    /**
     * Returns silently when the assistant, the app or a welcome text for the language is missing.
     * The welcome message is only added locally and is never sent to the service.
     */
    private suspend fun addInitialWelcomeMessage() {
        val assistant = generalAssistant ?: return
        val app = chatApp ?: return
        val welcomeText = assistant.welcomeMessageForLanguage(app.language) ?: return

        val assistantMessage = ChatMessage(
            id = "assistant-${UUID.randomUUID()}",
            content = welcomeText,
            senderId = app.assistantId.trim().takeIf { it.isNotEmpty() },
            messageRole = MessageRole.ASSISTANT,
            contentType = MessageContentType.TEXT,
            timestamp = Date()
        )

        _messagesFlow.value = _messagesFlow.value.copy(connected = true, plainText = welcomeText, throwable = null)
        _chatMessagesFlow.update { it + assistantMessage }
    }

    private suspend fun sendGeneralMessage(message: String, displayUserMessage: Boolean) {
        val app = chatApp ?: return
        val assistantId = app.assistantId.trim().takeIf { it.isNotEmpty() } ?: return
        // A null or blank language falls back to "en".
        val language = app.language?.trim()?.takeIf { it.isNotEmpty() } ?: "en"

        if (displayUserMessage) {
            val userMessage = ChatMessage(
                id = "user-${UUID.randomUUID()}",
                content = message,
                messageRole = MessageRole.USER,
                contentType = MessageContentType.TEXT,
                timestamp = Date()
            )
            _chatMessagesFlow.update { it + userMessage }
        }

        // On failure, the user message already appended stays in the list, and the error is stored
        // in the chat state's message and throwable.
        runCatching {
            realTimeChatService.sendGeneralChatMessage(
                assistantId = assistantId,
                message = message,
                language = language,
                chatApp = app
            )
        }.onSuccess { response ->
            val reply = response.reply.trim()
            // A blank reply adds no message and leaves the chat state unchanged.
            if (reply.isEmpty()) return@onSuccess

            // isAudioLoading is true only when a voice matches the language, because only then is
            // speech synthesized.
            val voice = generalAssistant?.selectVoiceForLanguage(language)
            val assistantMessage = ChatMessage(
                id = "assistant-${UUID.randomUUID()}",
                content = reply,
                senderId = assistantId,
                messageRole = MessageRole.ASSISTANT,
                contentType = MessageContentType.TEXT,
                timestamp = Date(),
                isAudioLoading = voice != null
            )

            // distinctBy keeps the first occurrence. For example, an earlier option keyed
            // a1-c1-Pizza wins over a new one with the same key, while a new a1-c2-Pizza is
            // appended.
            val recommendations = response.recommendedRestaurants.toRestaurantRedirectOptions()
            // Options from earlier replies are kept; duplicates are dropped by assistant, company and name
            val mergedRecommendations = (_messagesFlow.value.restaurantOptions + recommendations)
                .distinctBy { "${it.assistantId}-${it.companyId}-${it.name}" }

            _messagesFlow.value = _messagesFlow.value.copy(
                connected = true,
                plainText = reply,
                restaurantOptions = mergedRecommendations,
                throwable = null
            )

            // The text message is appended before synthesis starts, so it appears while the audio
            // is still loading.
            _chatMessagesFlow.update { it + assistantMessage }

            if (voice != null) {
                synthesizeAssistantSpeech(assistantMessage, voice, language, app)
            }
        }.onFailure { throwable ->
            println("General chat error - ${throwable.message}")
            _messagesFlow.value = _messagesFlow.value.copy(message = throwable.message, throwable = throwable)
        }
    }

    /**
     * A synthesis failure yields null bytes. The loading flag is cleared either way, and auto-play
     * goes through updateMessagePlaying, so mute and recording still block it.
     */
    private suspend fun synthesizeAssistantSpeech(
        message: ChatMessage,
        voice: AssistantVoice,
        language: String,
        app: ChatApp
    ) {
        val audioBytes = runCatching {
            realTimeChatService.synthesizeSpeech(message.content, voice, language, app)
        }.getOrNull()

        _chatMessagesFlow.update { messages -> messages.map { existing ->
            if (existing.id == message.id) {
                existing.copy(ttsAudioBytes = audioBytes, isAudioLoading = false)
            } else {
                existing
            }
        } }

        if (audioBytes != null) {
            // Looks up the copy now in the list, so the player receives the message that carries
            // the synthesized bytes.
            val updatedMessage = _chatMessagesFlow.value.find { it.id == message.id }
            if (updatedMessage != null) {
                updateMessagePlaying(updatedMessage)
            }
        }
    }

    /**
     * Only the matching message is changed; an unknown id leaves the list as it was.
     */
    override fun markTypewriterRevealed(messageId: String) {
        viewModelScope.launch(mCoroutineContext) {
            _chatMessagesFlow.update { messages -> messages.map { msg ->
                if (msg.id == messageId) msg.copy(typewriterRevealed = true) else msg
            } }
        }
    }

    /**
     * Only sets the flag. It stays set until the next recording status of RECORDING clears it.
     */
    override fun cancelRecording() {
        discardRecording.set(true)
    }

    /**
     * This is the automatic path: playback is skipped while recording or while speech is muted.
     */
    override fun updateMessagePlaying(chatMessage: ChatMessage) {
        viewModelScope.launch(mCoroutineContext) {
            if (isRecording.get() || isSpeechMutedFlow.value) return@launch
            playOrStopMessage(chatMessage)
        }
    }

    /**
     * A user tap unmutes speech first, so only an active recording can block it.
     */
    override fun onMessagePlayClick(chatMessage: ChatMessage) {
        viewModelScope.launch(mCoroutineContext) {
            if (isRecording.get()) return@launch
            if (isSpeechMutedFlow.value) _isSpeechMutedFlow.emit(false)
            playOrStopMessage(chatMessage)
        }
    }

    /**
     * Toggles playback. With a playing, tapping b clears and stops a, then marks and plays b.
     * Tapping b again only clears and stops it.
     */
    private suspend fun playOrStopMessage(chatMessage: ChatMessage) {
        val isSameMessageSelected = currentlyPlayingMessageId == chatMessage.id
        if (isSameMessageSelected) {
            clearCurrentPlayingMessage()
            audioPlayer?.stop()
            return
        }

        if (currentlyPlayingMessageId != null) {
            clearCurrentPlayingMessage()
            audioPlayer?.stop()
        }

        markMessageAsPlaying(chatMessage.id)
        audioPlayer?.play(chatMessage)
    }

    /**
     * Does nothing unless the atomic flag or the playing id shows active playback.
     */
    override fun stopPlayer() {
        if (isAudioPlayingAtomic.get() || currentlyPlayingMessageId != null) {
            viewModelScope.launch(mCoroutineContext) {
                clearCurrentPlayingMessage()
            }
            audioPlayer?.stop()
        }
    }

    /**
     * Cancels setup without waiting for it and leaves the message and chat flows untouched, unlike
     * a new session.
     */
    fun stopChat() {
        viewModelScope.launch(mCoroutineContext) {
            setupJob?.cancel()
            realTimeChatService.resetGeneralChatSession()
            clearCurrentPlayingMessage()
            audioPlayer?.stop()
        }
    }

    override fun stopChatSession() {
        stopChat()
    }

    override fun onHostPaused() {
        stopPlayer()
    }

    /**
     * Playback that was stopped on pause is not resumed here.
     */
    override fun onHostResumed() {
    }

    /**
     * Called directly rather than launched, since viewModelScope is being cancelled while the view
     * model is cleared.
     */
    override fun onCleared() {
        setupJob?.cancel()
        realTimeChatService.resetGeneralChatSession()
        audioPlayer?.stop()
        super.onCleared()
    }

    /**
     * isRecording is set before the coroutine is launched, so playback is blocked at once. A new
     * recording also clears discardRecording.
     */
    override fun updateRecordingStatus(status: RealtimeWavSplitter.Status, data: ByteArray?) {
        isRecording.set(status == RealtimeWavSplitter.Status.RECORDING)
        viewModelScope.launch(mCoroutineContext) {
            if (status == RealtimeWavSplitter.Status.RECORDING) discardRecording.set(false)
            // The recording flow itself (overlay, states, transcription) is in UpdateRecordingStatus.kt.
            updateRecordingStatusAsync(status, data)
        }
    }

    /**
     * Wraps the WAV bytes as an audio/wav body. A null result and a failure each produce a toast,
     * and a failure uses the exception's message when it is not blank.
     */
    internal suspend fun transcribeSpeech(data: ByteArray) {
        val app = chatApp ?: run {
            _transcribeSpeechState.emit(
                TranscribeUiState(toastMessage = "Unable to transcribe audio. Please try again.")
            )
            return
        }
        val language = app.language?.trim()?.takeIf { it.isNotEmpty() } ?: "en"
        val requestBody = data.toRequestBody("audio/wav".toMediaType())

        runCatching {
            realTimeChatService.transcribeSpeech(
                languageCode = language,
                requestBody = requestBody,
                chatApp = app
            )
        }.onSuccess { text ->
            if (text != null) {
                _transcribeSpeechState.emit(TranscribeUiState(message = text))
            } else {
                _transcribeSpeechState.emit(
                    TranscribeUiState(toastMessage = "Error in transcribing message!")
                )
            }
        }.onFailure { throwable ->
            println("Transcribe error - ${throwable.message}")
            _transcribeSpeechState.emit(
                TranscribeUiState(
                    toastMessage = throwable.message?.takeIf { it.isNotBlank() }
                        ?: "Unable to transcribe audio. Please try again."
                )
            )
        }
    }

    /**
     * Muting stops playback. Unmuting auto-plays the latest assistant message with audio, still
     * subject to the recording check.
     */
    override fun onSpeechMuted(muted: Boolean) {
        viewModelScope.launch(mCoroutineContext) {
            _isSpeechMutedFlow.emit(muted)
            if (muted) {
                stopPlayer()
            } else {
                latestPlayableReceivedMessage()?.let { updateMessagePlaying(it) }
            }
        }
    }

    /**
     * Picks the most recent assistant message that has either a non-empty audio URL or synthesized
     * bytes.
     */
    private fun latestPlayableReceivedMessage(): ChatMessage? {
        return _chatMessagesFlow.value.lastOrNull { msg ->
            msg.messageRole == MessageRole.ASSISTANT &&
                (msg.ttsAudioUrl?.isNotEmpty() == true || msg.ttsAudioBytes != null)
        }
    }

    /**
     * Trims the value and turns a blank result into null: "  " becomes null, and " Bot " becomes
     * "Bot".
     */
    private fun cleanText(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private fun cleanUrl(value: String?): String? = cleanText(value)

}
