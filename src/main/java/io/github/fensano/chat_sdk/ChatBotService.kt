/*
 * Launches ChatActivity as a separate screen, handing over the chat settings as JSON strings in
 * intent extras. Both public startChat overloads end in startChatInternal. The parameter form
 * first packs its arguments into a ChatConfig. Settings flow from config to JSON text, then into
 * the Intent, then to startActivity.
 */
package io.github.fensano.chat_sdk

import android.content.Context
import android.content.Intent
import io.github.fensano.chat_sdk.internal.ui.chat.view.ChatActivity
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatConfig
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import kotlinx.serialization.json.Json

/**
 * Starts the chatbot as a separate screen (ChatActivity). Use for full-screen chat; or use [ChatBot] composable to render chat in your current screen.
 */
object ChatBotService {

    fun startChat(
        context: Context,
        chatApp: ChatApp,
        endpoints: Endpoints,
        chatColors: ChatColors = ChatThemeProvider.lightChatColors,
        chatStringResources: ChatStringResources = ChatStringResources(),
        drawableRes: DrawableRes? = null
    ) {
        // Any ChatConfig property not named here takes its constructor default.
        startChat(
            context, ChatConfig(
                chatApp = chatApp,
                endpoints = endpoints,
                chatColors = chatColors,
                chatStringResources = chatStringResources,
                drawableRes = drawableRes
            )
        )
    }

    fun startChat(context: Context, config: ChatConfig) {
        startChatInternal(context = context, config = config)
    }


    /**
     * Encodes chatApp, endpoints, chatColors and chatStringResources as extras every time, and
     * drawableRes only when it is non-null.
     */
    private fun startChatInternal(context: Context, config: ChatConfig) {
        // A new Json instance is built on each call. isLenient and ignoreUnknownKeys only affect
        // decoding. For encoding, explicitNulls = false drops null-valued properties from the
        // output instead of writing them as null.
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
            explicitNulls = false
        }
        val intent = Intent(context, ChatActivity::class.java).apply {
            // The extra keys are plain string literals, so whatever reads them back must use
            // exactly these names.
            putExtra("chatApp", json.encodeToString(config.chatApp))
            putExtra("endpoints", json.encodeToString(config.endpoints))
            putExtra("chatColors", json.encodeToString(config.chatColors))
            putExtra("stringRes", json.encodeToString(config.chatStringResources))
            // If drawableRes is null, no extra is added at all, so a reader finds the key missing
            // rather than a JSON null.
            config.drawableRes?.let { putExtra("drawableRes", json.encodeToString(it)) }
        }
        // No intent flags are added, so the launch depends on the caller's context, for example an
        // Activity context, being able to start an activity directly.
        context.startActivity(intent)
    }
}
