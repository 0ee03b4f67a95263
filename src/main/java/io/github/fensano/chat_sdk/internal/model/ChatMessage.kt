/*
 * Holds one chat message as an immutable value, with its text, sender, role, content type,
 * optional speech audio, and display flags such as playing, typing and loading.
 */
package io.github.fensano.chat_sdk.internal.model

import java.util.Date

/**
 * Only id and content are required. Changing a flag such as isPlaying means making a new instance,
 * for example with copy(). The generated equals and hashCode compare ttsAudioBytes by array
 * reference, not by its contents.
 */
internal data class ChatMessage(
    val id: String,
    val content: String,
    val senderId: String? = null,
    val messageRole: MessageRole = MessageRole.USER,
    val contentType: MessageContentType = MessageContentType.TEXT,
    val timestamp: Date? = null,
    val ttsId: String? = null,
    val ttsAudioUrl: String? = null,
    val ttsAudioBytes: ByteArray? = null,
    val isPlaying: Boolean = false,
    val isTyping: Boolean = false,
    val typewriterRevealed: Boolean = false,
    val recommendationLabels: List<String> = emptyList(),
    val isAudioLoading: Boolean = false,
)
