/*
 * Delegates clearing of the current playing message to ChatViewModel.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

internal suspend fun ChatViewModel.clearPlayingMessage() {
    clearCurrentPlayingMessage()
}
