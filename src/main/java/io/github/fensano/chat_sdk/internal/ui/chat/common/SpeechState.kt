/*
 * The three voice-input phases held in TranscribeUiState.speechState, which defaults to IDLE.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

internal enum class SpeechState {
    IDLE,
    RECORDING,
    TRANSCRIBING
}
