package io.github.fensano.chat_sdk

import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.model.ChatConfig
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

/**
 * Builder for [ChatConfig] with a fluent API.
 *
 * Preferred usage:
 *
 * ```kotlin
 * val config = chatConfig {
 *     app {
 *         id = "YOUR_APP_ID"
 *         secretId = "XYZ"
 *         client = chatAppClient {
 *             id = 0
 *             name = "Test Client"
 *         }
 *     }
 *     endpoints { ... }
 * }
 * ```
 *
 * Optionally you can provide language separately:
 *
 * ```kotlin
 * val config = chatConfig {
 *     app {
 *         id = "..."
 *         secretId = "..."
 *         client = chatAppClient { id = 0; name = "Test Client" }
 *     }
 *     language("en")
 *     endpoints { ... }
 * }
 * ```
 *
 * Providing language explicitly overrides `app.language`.
 */
class ChatConfigBuilder {
    private var chatApp: ChatApp? = null
    private var endpoints: Endpoints? = null
    /**
     * Colors and strings start from defaults, so build never fails for them; drawables stay null
     * unless given.
     */
    private var chatColors: ChatColors = ChatThemeProvider.lightChatColors
    private var chatStringResources: ChatStringResources = ChatStringResources()
    private var drawableRes: DrawableRes? = null
    private var languageOverride: String? = null
    /**
     * Every setter overwrites its field, so the last call for a setting wins regardless of call
     * order within the block.
     */
    private var languageFlags: Map<String, String> = emptyMap()

    /**
     * App-level Chat config (required).
     */
    fun app(chatApp: ChatApp) = apply { this.chatApp = chatApp }

    /**
     * Optional language override, e.g. "en", "de", "it".
     *
     * If provided, this takes precedence over [ChatApp.language].
     */
    fun language(languageCode: String) = apply { this.languageOverride = languageCode }

    /**
     * Endpoints (required).
     */
    fun endpoints(endpoints: Endpoints) = apply { this.endpoints = endpoints }

    /**
     * Color scheme (optional). If not set, uses default light theme.
     */
    fun colors(chatColors: ChatColors) = apply { this.chatColors = chatColors }

    /**
     * String resources for UI labels (optional). If not set, uses the default resources.
     */
    fun strings(chatStringResources: ChatStringResources) = apply { this.chatStringResources = chatStringResources }

    /**
     * Optional drawable resource IDs.
     */
    fun drawables(drawableRes: DrawableRes?) = apply { this.drawableRes = drawableRes }

    /**
     * Replaces any earlier map rather than merging; defaults to empty when never called.
     */
    fun languageFlags(languageFlags: Map<String, String>) = apply { this.languageFlags = languageFlags }

    /**
     * Throws IllegalArgumentException if app or endpoints was never set; every other field has a
     * default, so only those two are checked. Calling build twice on one builder gives two configs
     * from the same stored values.
     */
    fun build(): ChatConfig {
        requireNotNull(chatApp) { "chatApp is required" }
        requireNotNull(endpoints) { "endpoints is required" }
        // When a language override is set, the app is copied with that code so the caller's
        // ChatApp is left unchanged; otherwise the app passes through as given. With app language
        // "de" and language("en"), the config carries "en".
        val resolvedApp = languageOverride?.let { code ->
            chatApp!!.copy(language = code)
        } ?: chatApp!!
        return ChatConfig(
            resolvedApp,
            endpoints!!,
            chatColors,
            chatStringResources,
            drawableRes,
            languageFlags,
        )
    }
}
