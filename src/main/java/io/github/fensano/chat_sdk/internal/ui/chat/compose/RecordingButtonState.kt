/*
 * The three states of the recording button: idle, cancelable recording and locked recording.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

internal enum class RecordingButtonState {
    IDLE,
    RECORDING_CANCELABLE,
    RECORDING_LOCKED,
}
