/*
 * Projects a TranscribeUiState onto the chat screen. The speech state decides which of the
 * transcribing label, the message field and the audio visualizer are shown. Any message, toast,
 * error response or throwable carried in the state triggers its own one-off action.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.view.isVisible

import io.github.fensano.chat_sdk.internal.ui.chat.common.SpeechState
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState

internal fun ChatActivity.applyTranscribeState(state: TranscribeUiState) {

    Log.d(TAG, "State: ${state}")
    binding.tvTranscribing.isVisible = state.speechState == SpeechState.TRANSCRIBING
    // INVISIBLE rather than GONE keeps the field's layout space while recording or transcribing.
    binding.etMessage.visibility = when (state.speechState) {
        SpeechState.IDLE -> View.VISIBLE
        else -> View.INVISIBLE
    }

    binding.audioVisualizer.isVisible = state.speechState == SpeechState.RECORDING

    binding.audioVisualizer.also {
        it.isVisible = state.speechState == SpeechState.RECORDING
        // Amplitudes are cleared whenever recording is not active, so the next recording starts
        // with an empty trace.
        if (state.speechState != SpeechState.RECORDING) {
            it.clearAmplitudes()
        }
    }

    // Only the listed code changes the hint, and other codes are ignored.
    state.transcribeErrorResponse?.let { error ->
        when (error.code) {
            // Conversation closed due to inactivity
            400011 -> binding.etMessage.hint = localizedStringResources.localization.conversationClosedDueInactivity
        }
    }

    // A transcription is sent as the user's own message.
    state.message?.let { text -> chatViewModel.sendMessage(text) }

    state.toastMessage?.let { msg ->
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // A throwable without a message shows no dialog. Confirming the dialog ends the whole task.
    state.throwable?.let { throwable ->
        throwable.message?.let { message ->
            chatDialog.showDialog(
                context = this,
                title = "Error",
                message = message,
                positiveButtonText = getString(android.R.string.ok),
                onPositiveClick = { finishAndRemoveTask() },
            )
        }
    }
}
