/*
 * Kotlin serialization models for the assistant: its avatar images, its voices and its shortcuts,
 * each shortcut with texts per language.
 */
package io.github.fensano.chat_sdk.internal.model

import kotlinx.serialization.Serializable

/**
 * The assistant as `GET /assistants/{assistantId}` returns it. Every field has a default, so a
 * response that leaves one out still decodes.
 */
@Serializable
internal data class GeneralAssistant(
    val isActive: Boolean = false,
    val name: String? = null,
    val iconUrl: String? = null,
    val avatar: AssistantAvatar? = null,
    val useTts: Boolean = false,
    val voices: List<AssistantVoice> = emptyList(),
    val shortcuts: List<AssistantShortcut> = emptyList(),
)

@Serializable
internal data class AssistantAvatar(
    val name: String? = null,
    val backgroundImage: String? = null,
    val backgroundImageMobile: String? = null,
)

/**
 * Defaults of 1.0 for speakingRate and 0.0 for pitch apply when the backend omits them.
 */
@Serializable
internal data class AssistantVoice(
    val language: String? = null,
    val name: String? = null,
    val provider: String? = null,
    val speakingRate: Double = 1.0,
    val pitch: Double = 0.0,
)

/**
 * The text is the shortcut's default text; translations carry the same shortcut in other
 * languages.
 */
@Serializable
internal data class AssistantShortcut(
    val type: String? = null,
    val text: String? = null,
    val translations: List<ShortcutTranslation> = emptyList(),
)

/**
 * One language code paired with the text for it.
 */
@Serializable
internal data class ShortcutTranslation(
    val language: String? = null,
    val text: String? = null,
)
