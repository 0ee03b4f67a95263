/*
 * Renders the chatbot inline in the caller's composition by forwarding every argument to
 * ChatRoute. The two overloads differ only in where the visual and backend settings come from: one
 * takes them as separate parameters, the other unpacks a ChatConfig. The session key and the
 * callbacks are always supplied per call, never taken from a config. Neither overload holds state
 * or does any work of its own besides the forwarding.
 */
package io.github.fensano.chat_sdk

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.fensano.chat_sdk.internal.ui.chat.compose.ChatRoute
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatConfig
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

/**
 * Composable that shows the chatbot on the current screen. Host it in your own flow (e.g. inside Scaffold content).
 * For a full-screen chat experience, use [ChatBotService.startChat] to launch the chat as a separate screen.
 */
@Composable
fun ChatBot(
    chatApp: ChatApp,
    endpoints: Endpoints,
    modifier: Modifier? = Modifier,
    chatColors: ChatColors? = ChatThemeProvider.lightChatColors,
    chatStringResources: ChatStringResources? = ChatStringResources(),
    drawableRes: DrawableRes? = null,
    languageFlags: Map<String, String>? = emptyMap(),
    sessionInstanceKey: String? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCloseChat: (() -> Unit)? = null,
    onRestaurantSelected: ((RestaurantRedirectOption) -> Unit)? = null,
    onQrScanClick: (() -> Unit)? = null,
    onLanguageClick: ((String) -> Unit)? = null
) {
    // Every argument goes through by name, unchanged. Defaults apply only when an argument is
    // omitted, so a caller who passes chatColors = null or languageFlags = null explicitly
    // delivers null to ChatRoute rather than the light colors or the empty map.
    ChatRoute(
        chatApp = chatApp,
        endpoints = endpoints,
        chatColors = chatColors,
        chatStringResources = chatStringResources,
        drawableRes = drawableRes,
        languageFlags = languageFlags,
        sessionInstanceKey = sessionInstanceKey,
        modifier = modifier,
        onError = onError,
        onCloseChat = onCloseChat,
        onRestaurantSelected = onRestaurantSelected,
        onQrScanClick = onQrScanClick,
        onLanguageClick = onLanguageClick
    )
}

/**
 * Chatbot composable that shows the chatbot on the current screen.
 * Use this when you build the composable with ChatConfig.
 */
@Composable
fun ChatBot(
    config: ChatConfig,
    modifier: Modifier? = Modifier,
    sessionInstanceKey: String? = null,
    onError: ((Throwable) -> Unit)? = null,
    onCloseChat: (() -> Unit)? = null,
    onRestaurantSelected: ((RestaurantRedirectOption) -> Unit)? = null,
    onQrScanClick: (() -> Unit)? = null,
    onLanguageClick: ((String) -> Unit)? = null
) {
    // Reads the chatApp, endpoints, chatColors, chatStringResources, drawableRes and languageFlags
    // fields of config. The session key, modifier and callbacks come from this call instead, so
    // one ChatConfig can back several ChatBot instances that differ only in key or handlers.
    ChatRoute(
        chatApp = config.chatApp,
        endpoints = config.endpoints,
        chatColors = config.chatColors,
        chatStringResources = config.chatStringResources,
        drawableRes = config.drawableRes,
        languageFlags = config.languageFlags,
        sessionInstanceKey = sessionInstanceKey,
        modifier = modifier,
        onError = onError,
        onCloseChat = onCloseChat,
        onRestaurantSelected = onRestaurantSelected,
        onQrScanClick = onQrScanClick,
        onLanguageClick = onLanguageClick
    )
}
