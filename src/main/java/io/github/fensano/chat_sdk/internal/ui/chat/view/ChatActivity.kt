package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.github.fensano.chat_sdk.databinding.RtcsActivityChatBinding
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModel
import io.github.fensano.chat_sdk.internal.ui.custom.AudioVisualizerButton
import io.github.fensano.chat_sdk.internal.ui.custom.RecordingListener
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.internal.util.PermissionHelper
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal class ChatActivity : AppCompatActivity() {

    private val TAG = ChatActivity::class.java.simpleName

    private lateinit var binding: RtcsActivityChatBinding
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var realtimeWavSplitter: RealtimeWavSplitter
    private lateinit var permissionHelper: PermissionHelper
    private lateinit var chatThemeProvider: ChatThemeProvider
    private lateinit var localizedStringResources: LocalizedStringResources
    private lateinit var chatDialog: ChatDialog
    private var drawableRes: DrawableRes? = null
    /** `false` while the hero image is shown, until the conversation is revealed. */
    private var conversationStarted: Boolean = false

    private var loadingView: LoadingView? = null
    /**
     * This holds the id of the last websocket error shown. It is 0 until one has been handled.
     */
    private var lastWebSocketErrorEventId: Long = 0L

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val stringRes = localizedStringResources.localization
            chatDialog.showDialog(
                this@ChatActivity,
                stringRes.quitTitle,
                stringRes.quitMessage,
                stringRes.yes,
                stringRes.no
            ) {
                // This finishes the activity and also removes its task from recents.
                finishAndRemoveTask()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initThemeProvider()
        // The theme must be set before the layout is inflated so the inflated views pick up its
        // attributes. initThemeProvider() has to run first because it assigns chatThemeProvider.
        setTheme(chatThemeProvider.theme)

        binding = RtcsActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        chatViewModel = ViewModelProvider(this)[ChatViewModel::class.java]

        // Strings and the loading view are built from this context, so they follow the
        // conversation language from the "chatApp" extra rather than the device locale. A null
        // language is passed through as null.
        val langContext = withUiLocaleForConversationLanguage(
            this,
            conversationLanguageFromIntent(),
        )

        localizedStringResources = LocalizedStringResources.fromSerialized(
            langContext,
            intent.getStringExtra("stringRes"),
        )
        drawableRes = drawableResFromIntent()
        // The loading overlay fills the whole root and is added last, so it draws above the other
        // content while visible.
        loadingView = LoadingView(langContext).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }.also {
            (binding.root as? ViewGroup)?.addView(it)
        }
        chatDialog = ChatDialog(chatThemeProvider)
        realtimeWavSplitter = RealtimeWavSplitter(
            onRecordingStatusChange = ::onRecordingStatusChange,
            onRmsChange = ::onRmsChanged,
        )

        updateUi()
        updateUiColors()
        initPermissionHelper()

        val adapter = MessagesAdapter(
            chatColors = chatThemeProvider.color,
            updateMessagePlaying = { message ->
                chatViewModel.updateMessagePlaying(message)
            },
            onListChanged = { current ->
                if (current.isNotEmpty()) {
                    // Whenever the adapter's list changes and is not empty, it scrolls to the last
                    // message regardless of the current position.
                    binding.recyclerMessages.smoothScrollToPosition(current.size - 1)
                }
            },
        )
        binding.recyclerMessages.adapter = adapter

        lifecycleScope.launch {
            WhisperWrapper.status.collectLatest { wwStatus ->
                if (wwStatus is WhisperService.Status.Transcribing) {
                    binding.tvTranscribing.isVisible = true
                    binding.btnRecord.isVisible = false
                } else {
                    // The record button stays hidden while the recognizer is still initializing or
                    // has failed.
                    val isReady = wwStatus !is WhisperService.Status.Initializing && wwStatus !is WhisperService.Status.Error
                    binding.tvTranscribing.isVisible = false
                    binding.btnRecord.isVisible = isReady
                }
            }
        }

        lifecycleScope.launch {
            chatViewModel.loadingFlow.collectLatest { isLoading ->
                binding.panelInput.isVisible = !isLoading
                // Send shows only for text that is non-empty after trimming. Whitespace-only input
                // does not count.
                binding.btnSend.isVisible = !isLoading && binding.etMessage.text?.toString().orEmpty().trim().isNotEmpty()
                val isReadyRecorder = chatViewModel.isRecorderReady()
                binding.tvTranscribing.isVisible = false
                binding.btnRecord.isVisible = isReadyRecorder && !isLoading

                if (isLoading) {
                    loadingView?.startRotation()
                    loadingView?.isVisible = true
                } else {
                    loadingView?.stopRotation()
                    loadingView?.isVisible = false
                }
            }
        }

        lifecycleScope.launch {
            chatViewModel.getMessagesFlow().collectLatest { messages ->
                val wasAtBottom = !binding.recyclerMessages.canScrollVertically(1)
                adapter.updateData(messages)

                if (wasAtBottom && messages.isNotEmpty()) {
                    binding.recyclerMessages.smoothScrollToPosition(messages.size - 1)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                chatViewModel.webSocketErrorEventFlow.collect { event ->
                    if (event == null || event.id == lastWebSocketErrorEventId) return@collect
                    lastWebSocketErrorEventId = event.id
                    Toast.makeText(
                        this@ChatActivity,
                        ChatErrorParser.userMessageFromConnectionOrThrowable(
                            localizedStringResources = localizedStringResources,
                            throwable = event.error,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                    chatViewModel.consumeWebSocketErrorEvent()
                }
            }
        }

        binding.btnSend.setOnClickListener { sendMessage() }

        binding.btnRecord.setRecordingListener(
            object : RecordingListener {
                override fun onRecordingChanged(button: AudioVisualizerButton, isRecording: Boolean) {
                    if (isRecording) {
                        // Without the permission, the button is put back to its idle state so it
                        // does not stay visually recording. The websocket is stopped while the
                        // permission flow runs.
                        if (!PermissionHelper.isRequiredPermissionGranted(this@ChatActivity)) {
                            chatViewModel.stopWebSocket()
                            permissionHelper.initiatePermissionsFlow()
                            button.fullyCancel()
                            return
                        }

                        revealConversation()
                        realtimeWavSplitter.start()

                    } else {
                        // Audio is transcribed only when the splitter was actually listening.
                        // cancel() hands back the captured audio that goes to transcription.
                        if (realtimeWavSplitter.isListening) {
                            WhisperWrapper.transcribe(realtimeWavSplitter.cancel())
                            binding.tvTranscribing.isVisible = true
                            binding.btnRecord.isVisible = false
                        } else {
                            realtimeWavSplitter.isListening = false
                        }
                    }
                }
            },
        )

        binding.etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focusing the input may send the initial trigger message; the view model decides
                // whether one is needed.
                chatViewModel.sendInitialTriggerMessageIfNeeded()
                revealConversation()
            }
        }

        binding.etMessage.setOnEditorActionListener { _, actionId, event ->
            val isEnterKeyEvent = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE

            if (isDoneAction || isEnterKeyEvent) {
                sendMessage()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.etMessage.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    binding.btnSend.isVisible = !s.isNullOrEmpty()
                    if (s?.isNotEmpty() == true) {
                        binding.btnRecord.isVisible = false
                    } else {
                        binding.btnRecord.isVisible = true
                    }
                }

                override fun afterTextChanged(e: Editable?) {}

            },
        )
    }

    override fun onResume() {
        super.onResume()
        chatViewModel.onHostResumed()
    }

    override fun onPause() {
        // The view model is told about the pause before the framework's pause runs. onResume does
        // the reverse order.
        chatViewModel.onHostPaused()
        super.onPause()
    }

    private fun onRecordingStatusChange(status: RealtimeWavSplitter.Status, data: ByteArray? = null) {
        chatViewModel.updateRecordingStatus(status, data)
    }

    private fun onRmsChanged(rms: Float) {
        binding.audioVisualizer.addAmplitude(rms)
    }

    private fun sendMessage() {
        binding.etMessage.text?.toString()?.trim()?.let {
            if (it.isNotEmpty()) {
                revealConversation()
                chatViewModel.sendMessage(it)
            }
        }
        // The field is cleared even when nothing was sent, e.g. for whitespace-only input.
        binding.etMessage.text?.clear()
    }

    private fun conversationLanguageFromIntent(): String? {
        // A missing or unparsable "chatApp" extra, or a blank language, yields null.
        val chatAppJson = intent.getStringExtra("chatApp") ?: return null
        return runCatching {
            intentJson.decodeFromString<ChatApp>(chatAppJson).language?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun drawableResFromIntent(): DrawableRes? =
        intent.getStringExtra("drawableRes")?.let { runCatching { intentJson.decodeFromString<DrawableRes>(it) }.getOrNull() }

    private fun initThemeProvider() {
        val jsonColors = intent.getStringExtra("chatColors")
        // A missing "chatColors" extra falls back to the light palette. This extra is parsed with
        // the default Json, not intentJson.
        val chatColors =
            jsonColors?.let { Json.decodeFromString<ChatColors>(it) } ?: ChatThemeProvider.lightChatColors
        chatThemeProvider = ChatThemeProvider(chatColors)
    }

    private fun updateUi() {
        val stringRes = localizedStringResources.localization
        // Send starts hidden and appears once text is entered.
        binding.btnSend.visibility = View.INVISIBLE
        binding.etMessage.hint = stringRes.enterMessage
        binding.tvTitle.text = stringRes.chatAssistant
        binding.tvTranscribing.text = stringRes.transcribing
        binding.btnSend.contentDescription = stringRes.send
        binding.btnRecord.contentDescription = stringRes.recording

        drawableRes?.botHeroImage?.let { imageRes ->
            if (imageRes != 0) binding.ivHero.setImageResource(imageRes)
        }
        showInitialState()
    }

    private fun showInitialState() {
        // A hero image id of 0 counts as no hero. Without a hero the conversation is shown at
        // once, and revealConversation() then does nothing.
        val hasHero = (drawableRes?.botHeroImage ?: 0) != 0

        conversationStarted = !hasHero
        binding.recyclerMessages.isVisible = !hasHero
        binding.ivHero.isVisible = hasHero
        binding.initialSpacer.isVisible = hasHero
    }

    private fun revealConversation() {
        // This is called from focus, send and record, so it must be idempotent. Only the first
        // call swaps the hero for the message list.
        if (conversationStarted) return
        conversationStarted = true

        binding.ivHero.isVisible = false
        binding.initialSpacer.isVisible = false
        binding.recyclerMessages.isVisible = true
    }

    private fun List<ChatMessage>.anyRealUserMessage(): Boolean =
        any { it.messageRole == MessageRole.USER }

    private fun updateUiColors() {
        val color = chatThemeProvider.color
        Log.d("ChatActivity", color.toString())
        binding.tvTitle.setTextColor(ColorUtil.toColor(color.titleColor))

        binding.etMessage.setHintTextColor(ColorUtil.toColor(color.messageHintColor))
        binding.etMessage.setTextColor(ColorUtil.toColor(color.messageHintColor))
        binding.etMessage.backgroundTintList = ColorUtil.toColorStateList(color.messageBackgroundColor)

        binding.tvTranscribing.setTextColor(ColorUtil.toColor(color.messageHintColor))
        binding.tvTranscribing.compoundDrawableTintList = ColorUtil.toColorStateList(color.messageHintColor)

        // ColorStateList uses the first matching state set, so the disabled entry is listed before
        // the enabled one.
        val colorStateList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(ColorUtil.toColor(color.iconSendDisabledColor), ColorUtil.toColor(color.iconSendEnabledColor)),
        )
        binding.btnRecord.imageTintList = ColorUtil.toColorStateList(-1L)
        binding.btnRecord.backgroundTintList = colorStateList
        binding.btnSend.imageTintList = ColorUtil.toColorStateList(-1L)
        binding.btnSend.backgroundTintList = colorStateList

        binding.audioVisualizer.setStartColor(ColorUtil.toColor(color.iconRecordEnabledColor))
        binding.audioVisualizer.setEndColor(ColorUtil.toColor(color.iconSendEnabledColor))
    }

    private fun initPermissionHelper() {
        permissionHelper = PermissionHelper(
            this,
            onRationaleNeeded = {
                binding.btnRecord.fullyCancel()
            },
            onShowSettingsDialog = {
                val stringRes = localizedStringResources.localization

                chatDialog.showDialog(
                    this,
                    "Record audio permission",
                    "Permission to record audio is required to enable Speech-To-Text service. Do you want to open settings and grant this permission?",
                    stringRes.yes,
                    stringRes.no,
                ) { permissionHelper.openAppSettings(this) }
            }
        )
    }

    override fun onDestroy() {
        // The listener is dropped so the button no longer calls back into this destroyed activity.
        binding.btnRecord.setRecordingListener(null)
        super.onDestroy()
    }

    companion object {
        /**
         * This parser is lenient and skips unknown keys, so extra fields in the intent JSON do not
         * fail decoding. With explicitNulls off, absent nullable fields decode as null.
         */
        private val intentJson = Json {
            isLenient = true
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
