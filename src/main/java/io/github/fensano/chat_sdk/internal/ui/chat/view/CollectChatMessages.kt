/*
 * Hands each message list from the view model to collectMessages, cancelling an unfinished update
 * when a newer list arrives.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ChatActivity.collectChatMessages(scope: CoroutineScope, adapter: MessagesAdapter) {
    chatViewModel.chatMessagesFlow.collectLatest { messages ->
        collectMessages(messages, adapter, scope)
    }
}
