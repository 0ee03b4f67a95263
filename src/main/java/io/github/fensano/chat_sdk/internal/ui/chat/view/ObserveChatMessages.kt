/*
 * Collects chat messages while the activity is at least CREATED, restarting the collection
 * whenever it re-enters that state.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun ChatActivity.observeChatMessages(adapter: MessagesAdapter) {
    repeatOnLifecycle(Lifecycle.State.CREATED) { collectChatMessages(this, adapter) }
}
