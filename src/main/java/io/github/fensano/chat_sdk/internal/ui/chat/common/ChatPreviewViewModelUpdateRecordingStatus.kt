/*
 * Turns a recorder status into transcription states for the chat preview, emitting each one to
 * _transcribeSpeechState. RECORDING shows the conversation overlay and emits a RECORDING state.
 * IDLE resets to IDLE when the recording was discarded or has no data; otherwise it emits
 * TRANSCRIBING and, 200 ms later, a fixed preview message.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import kotlinx.coroutines.delay

/** Simulated recording flow for the chat preview; fakes a transcription after a short delay. */
internal suspend fun ChatPreviewViewModel.updateRecordingStatusAsync(
    status: RealtimeWavSplitter.Status,
    data: ByteArray?,
) {
    when (status) {
        RealtimeWavSplitter.Status.RECORDING -> {
            showConversationOverlay()
            _transcribeSpeechState.emit(
                TranscribeUiState(
                    speechState = SpeechState.RECORDING,
                )
            )
        }
        RealtimeWavSplitter.Status.IDLE -> {
            // getAndSet(false) reads and clears the discard flag in one step, so a single cancel
            // drops only the next idle result.
            if (discardRecording.getAndSet(false)) {
                _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.IDLE))
                return
            }
            if (data == null) {
                _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.IDLE))
                return
            }
            _transcribeSpeechState.emit(TranscribeUiState(speechState = SpeechState.TRANSCRIBING))
            delay(200)
            // This state sets only the message, so speechState takes TranscribeUiState's default
            // value.
            _transcribeSpeechState.emit(TranscribeUiState(message = "Preview transcribed text"))
        }
    }
}
