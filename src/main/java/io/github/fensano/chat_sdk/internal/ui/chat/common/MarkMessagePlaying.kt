/*
 * Marks a message as playing by passing its id to ChatViewModel.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.model.ChatMessage

internal suspend fun ChatViewModel.markMessagePlaying(message: ChatMessage) {
    markMessageAsPlaying(message.id)
}
