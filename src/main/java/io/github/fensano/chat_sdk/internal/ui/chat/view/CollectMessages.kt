/*
 * Shows a message list in the adapter, first revealing the conversation whenever the list contains
 * a real user message, so the reveal happens before the list renders.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.util.Log

import io.github.fensano.chat_sdk.internal.model.ChatMessage

import kotlinx.coroutines.CoroutineScope

internal suspend fun ChatActivity.collectMessages(messages: List<ChatMessage>, adapter: MessagesAdapter, scope: CoroutineScope) {
    Log.d(scope::class.simpleName, "Messages Updated: ${messages.joinToString(", ") { it.content }}")

    if (messages.anyRealUserMessage()) {
        revealConversation()
    }
    adapter.submitList(messages)
}
