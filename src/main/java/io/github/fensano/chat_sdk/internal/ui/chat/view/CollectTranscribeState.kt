/*
 * Applies each transcription UI state from the view model to the screen, dropping stale ones.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import kotlinx.coroutines.flow.collectLatest

internal suspend fun ChatActivity.collectTranscribeState() {
    chatViewModel.transcribeUiState.collectLatest { viewState ->
        applyTranscribeState(viewState)
    }
}
