/*
 * Starts a new session by running the view model's full setup.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

internal suspend fun ChatViewModel.startNewSessionSetup() {
    runFullSetup()
}
