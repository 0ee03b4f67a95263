/*
 * Hosts the chat screen: it reads colours, localized strings, images and the conversation language
 * from intent extras, builds the views, and hands user input and recording events to a shared
 * ChatViewModel. onCreate must run in a fixed order: the theme is set before inflation, and
 * strings and images are loaded before updateUi reads them. Separate helper classes observe the
 * view model's flows in coroutines started from onCreate. A hero image, if configured, is shown
 * first, and the message list replaces it once the user focuses the input or sends text.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import io.github.fensano.chat_sdk.databinding.RtcsActivityChatBinding
import io.github.fensano.chat_sdk.internal.media.LocalizedStringResources
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatViewModel
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.internal.util.PermissionHelper
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal class ChatActivity : AppCompatActivity() {

    /**
     * Log tag taken from the class name, used by updateUiColors.
     */
    internal val TAG = ChatActivity::class.java.simpleName

    internal lateinit var binding: RtcsActivityChatBinding
    internal lateinit var chatViewModel: ChatViewModel
    internal lateinit var realtimeWavSplitter: RealtimeWavSplitter
    internal lateinit var permissionHelper: PermissionHelper
    internal lateinit var chatThemeProvider: ChatThemeProvider
    internal lateinit var localizedStringResources: LocalizedStringResources
    internal lateinit var chatDialog: ChatDialog
    private var drawableRes: DrawableRes? = null
    /** `false` while the hero image is shown, until the conversation is revealed. */
    private var conversationStarted: Boolean = false

    internal var loadingView: LoadingView? = null
    internal var lastWebSocketErrorEventId: Long = 0L

    /**
     * Enabled from creation, so every back press asks for confirmation instead of closing at once.
     * Only the positive button's callback finishes the task.
     */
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
                finishAndRemoveTask()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setTheme and inflation, because the theme and every colour call later
        // read chatThemeProvider.
        initThemeProvider()
        setTheme(chatThemeProvider.theme)

        // Inflated only after setTheme, so the views pick up the chat theme's attributes.
        binding = RtcsActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        chatViewModel = ViewModelProvider(this)[ChatViewModel::class.java]

        // Builds a context whose UI locale follows the conversation language. With no usable
        // language, null is passed.
        val langContext = withUiLocaleForConversationLanguage(conversationLanguageFromIntent())

        // Must be set before updateUi and initPermissionHelper, which both read its localization.
        localizedStringResources = LocalizedStringResources.fromSerialized(
            langContext,
            intent.getStringExtra("stringRes"),
        )
        // Read before updateUi, which decides between the hero image and the message list from it.
        drawableRes = drawableResFromIntent()
        // The loading overlay fills the content view beside the root, which stays hidden while the
        // chat initializes.
        loadingView = LoadingView(langContext).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }.also {
            (binding.root.parent as? ViewGroup)?.addView(it)
        }
        // ChatDialog shares the same theme provider, so its dialogs match the screen colours.
        chatDialog = ChatDialog(chatThemeProvider)
        // The recorder reports status changes with optional audio bytes, and amplitude values,
        // back through these two method references.
        realtimeWavSplitter = RealtimeWavSplitter(
            onStatusChange = ::onRecordingStatusChange,
            onRmsChanged = ::onRmsChanged,
        )

        updateUi()
        updateUiColors()
        initPermissionHelper()

        // On each list update with items, the adapter scrolls to the newest message. For example,
        // 5 messages scroll to position 4, and an empty list does not scroll.
        val adapter = MessagesAdapter(
            chatColors = chatThemeProvider.color,
            onPlaySound = { message ->
                chatViewModel.onMessagePlayClick(message)
            },
            onListUpdated = { current ->
                if (current.isNotEmpty()) {
                    binding.recyclerMessages.smoothScrollToPosition(current.size - 1)
                }
            },
        )
        binding.recyclerMessages.adapter = adapter

        // Each observer runs in its own coroutine on lifecycleScope, so all of them are cancelled
        // when the activity is destroyed.
        lifecycleScope.launch { ChatActivityInitializationObserver(this@ChatActivity).observe() }
        lifecycleScope.launch { observeCreatedState() }
        lifecycleScope.launch { observeChatMessages(adapter) }
        lifecycleScope.launch { observeTranscribeState() }

        binding.btnSend.setOnClickListener { sendMessage() }

        binding.btnRecord.recordingListener = ChatActivityRecordingListener(this)

        // Focusing the input counts as starting the conversation: the view model may send its
        // initial trigger message, and the hero view gives way to the message list.
        binding.etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                chatViewModel.sendInitialTriggerMessageIfNeeded()
                revealConversation()
            }
        }

        // Sends on the keyboard's Done action or on an Enter key-down. Returning true consumes the
        // event, and other actions fall through with false.
        binding.etMessage.setOnEditorActionListener { _, actionId, event ->
            val isEnterKeyEvent = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE

            if (isDoneAction || isEnterKeyEvent) {
                sendMessage()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.etMessage.addTextChangedListener(ChatActivityTextWatcher(this))
    }

    override fun onResume() {
        super.onResume()
        // The view model learns of resume only after the framework's own resume work.
        chatViewModel.onHostResumed()
    }

    override fun onPause() {
        // The view model is told before super.onPause, while the activity is still fully resumed.
        chatViewModel.onHostPaused()
        super.onPause()
    }

    private fun onRecordingStatusChange(status: RealtimeWavSplitter.Status, data: ByteArray? = null) {
        chatViewModel.updateRecordingStatus(status, data)
    }

    private fun onRmsChanged(rms: Float) {
        binding.audioVisualizer.addAmplitude(rms)
    }

    /**
     * Blank or whitespace-only input sends nothing, but the field is always cleared. For example,
     * "  hi " is sent as "hi".
     */
    private fun sendMessage() {
        binding.etMessage.text?.toString()?.trim()?.let {
            if (it.isNotEmpty()) {
                revealConversation()
                chatViewModel.sendMessage(it)
            }
        }
        binding.etMessage.text?.clear()
    }

    /**
     * Returns null when the extra is missing, the JSON fails to parse, or the language is blank
     * after trimming.
     */
    private fun conversationLanguageFromIntent(): String? {
        val chatAppJson = intent.getStringExtra("chatApp") ?: return null
        return runCatching {
            intentJson.decodeFromString<ChatApp>(chatAppJson).language?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * A missing extra or malformed JSON both yield null, which means no hero image.
     */
    private fun drawableResFromIntent(): DrawableRes? =
        intent.getStringExtra("drawableRes")?.let { runCatching { intentJson.decodeFromString<DrawableRes>(it) }.getOrNull() }

    private fun initThemeProvider() {
        val jsonColors = intent.getStringExtra("chatColors")
        // With no colours extra, the light palette is the default. This decode uses the default
        // Json, not the lenient intentJson.
        val chatColors =
            jsonColors?.let { Json.decodeFromString<ChatColors>(it) } ?: ChatThemeProvider.lightChatColors
        chatThemeProvider = ChatThemeProvider(chatColors)
    }

    private fun updateUi() {
        val stringRes = localizedStringResources.localization
        // The send button starts invisible. Other code, such as the text watcher, can show it
        // later.
        binding.btnSend.visibility = View.INVISIBLE
        binding.etMessage.hint = stringRes.enterMessage
        binding.tvTitle.text = stringRes.chatAssistant
        binding.tvTranscribing.text = stringRes.transcribing
        binding.btnSend.contentDescription = stringRes.send
        binding.btnRecord.contentDescription = stringRes.recording

        // A resource id of 0 is treated as no image and left unset.
        drawableRes?.botHeroImage?.let { imageRes ->
            if (imageRes != 0) binding.ivHero.setImageResource(imageRes)
        }
        showInitialState()
    }

    /**
     * With a hero id such as a nonzero drawable, the hero and spacer are shown, the list is
     * hidden, and conversationStarted is false. With no drawableRes or id 0, the list shows at
     * once and the conversation counts as started.
     */
    private fun showInitialState() {
        val hasHero = (drawableRes?.botHeroImage ?: 0) != 0

        conversationStarted = !hasHero
        binding.recyclerMessages.isVisible = !hasHero
        binding.ivHero.isVisible = hasHero
        binding.initialSpacer.isVisible = hasHero
    }

    /**
     * Idempotent: once conversationStarted is true, later calls from focus, send or observers
     * return immediately.
     */
    internal fun revealConversation() {
        if (conversationStarted) return
        conversationStarted = true

        binding.ivHero.isVisible = false
        binding.initialSpacer.isVisible = false
        binding.recyclerMessages.isVisible = true
    }

    /**
     * True only if at least one message has the USER role. An empty list gives false.
     */
    internal fun List<ChatMessage>.anyRealUserMessage(): Boolean =
        any { it.messageRole == MessageRole.USER }

    private fun updateUiColors() {
        val color = chatThemeProvider.color
        Log.d(TAG, color.toString())
        binding.tvTitle.setTextColor(ColorUtil.toColor(color.titleColor))

        binding.etMessage.setHintTextColor(ColorUtil.toColor(color.messageHintColor))
        // The typed text uses the same colour as the hint.
        binding.etMessage.setTextColor(ColorUtil.toColor(color.messageHintColor))
        binding.etMessage.backgroundTintList = ColorUtil.toColorStateList(color.messageBackgroundColor)

        binding.tvTranscribing.setTextColor(ColorUtil.toColor(color.messageHintColor))
        binding.tvTranscribing.compoundDrawableTintList = ColorUtil.toColorStateList(color.messageHintColor)

        // The disabled state is listed first because the first matching state wins. Enabled
        // buttons use the send-enabled colour, and disabled ones use the send-disabled colour.
        val colorStateList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(ColorUtil.toColor(color.iconSendDisabledColor), ColorUtil.toColor(color.iconSendEnabledColor)),
        )
        // Both buttons share the same icon tint and the same enabled/disabled background list.
        binding.btnRecord.imageTintList = ColorUtil.toColorStateList(-1L)
        binding.btnRecord.backgroundTintList = colorStateList
        binding.btnSend.imageTintList = ColorUtil.toColorStateList(-1L)
        binding.btnSend.backgroundTintList = colorStateList

        // The visualizer blends from the record-enabled colour to the send-enabled colour.
        binding.audioVisualizer.setStartColor(ColorUtil.toColor(color.iconRecordEnabledColor))
        binding.audioVisualizer.setEndColor(ColorUtil.toColor(color.iconSendEnabledColor))
    }

    /**
     * Built in onCreate, before the recording listener is attached. On grant, the record button is
     * fully cancelled. On denial, the user is offered the app settings screen.
     */
    private fun initPermissionHelper() {
        permissionHelper = PermissionHelper(
            this,
            onGranted = {
                binding.btnRecord.fullyCancel()
            },
            onDenied = {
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
        // The recording listener was built with this activity, so it is detached from the button
        // before teardown.
        binding.btnRecord.recordingListener = null
        super.onDestroy()
    }

    companion object {
        /**
         * Lenient parsing for intent extras: unknown keys are ignored, and with explicitNulls off,
         * missing nullable fields decode as null instead of failing.
         */
        private val intentJson = Json {
            isLenient = true
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
