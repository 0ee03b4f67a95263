/*
 * Holds the chat settings. Only the app and endpoints have no defaults, and isValid checks one
 * required field in each.
 */
package io.github.fensano.chat_sdk.shared.model

import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

data class ChatConfig(
    val chatApp: ChatApp,
    val endpoints: Endpoints,
    val chatColors: ChatColors = ChatThemeProvider.lightChatColors,
    val chatStringResources: ChatStringResources = ChatStringResources(),
    val drawableRes: DrawableRes? = null,
    val languageFlags: Map<String, String> = emptyMap(),
) {
    /**
     * False when assistantId or httpBaseUrl is empty or only whitespace.
     */
    val isValid: Boolean
        get() = chatApp.assistantId.isNotBlank() && endpoints.httpBaseUrl.isNotBlank()
}
