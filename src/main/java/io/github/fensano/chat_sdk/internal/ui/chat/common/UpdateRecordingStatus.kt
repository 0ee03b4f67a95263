/*
 * Turns recording status changes into transcription UI state and starts transcription when a
 * finished recording has audio.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter

internal suspend fun ChatViewModel.updateRecordingStatusAsync(
    status: RealtimeWavSplitter.Status,
    data: ByteArray?,
) {
    when (status) {
        RealtimeWavSplitter.Status.RECORDING -> {
            showConversationOverlay()
            _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.RECORDING))
            stopPlayer()
        }

        RealtimeWavSplitter.Status.IDLE -> {
            // getAndSet clears the flag in the same step, so one discard request drops only one
            // finished recording.
            if (discardRecording.getAndSet(false)) {
                _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.IDLE))
            } else {
                if (data == null) {
                    _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.IDLE))
                } else {
                    // TRANSCRIBING is emitted first, so the UI already shows it while
                    // transcribeSpeech runs.
                    _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.TRANSCRIBING))
                    transcribeSpeech(data)
                }
            }
        }
    }
}
