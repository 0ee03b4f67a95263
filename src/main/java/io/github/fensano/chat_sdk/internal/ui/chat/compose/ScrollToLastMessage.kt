/*
 * Animates the chat list to its final message; a list of five messages scrolls to item 4.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.lazy.LazyListState

import io.github.fensano.chat_sdk.internal.model.ChatMessage

internal suspend fun scrollToLastMessage(
    listState: LazyListState,
    messages: List<ChatMessage>
) {
    listState.animateScrollToItem(messages.lastIndex)
}
