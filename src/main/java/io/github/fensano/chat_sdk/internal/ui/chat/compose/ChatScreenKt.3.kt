package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings

private fun isSpeechMuted(isSpeechMutedState: State<Boolean>): Boolean = isSpeechMutedState.value

private fun isMicPermissionGranted(micPermissionGranted: MutableState<Boolean>): Boolean =
    micPermissionGranted.value

private fun setMicPermissionGranted(micPermissionGranted: MutableState<Boolean>, granted: Boolean) {
    micPermissionGranted.value = granted
}

private fun onRecordingStatus(
    bindings: ChatRouteBindings,
    status: RealtimeWavSplitter.Status,
    data: ByteArray?,
) {
    bindings.updateRecordingStatus(status, data)
}

private fun onMicPermissionResult(micPermissionGranted: MutableState<Boolean>, granted: Boolean) {
    setMicPermissionGranted(micPermissionGranted, granted)
}

/**
 * Reads the live RECORD_AUDIO grant rather than trusting the cached value, because the user can
 * grant or revoke it in system settings while the screen is away.
 */
private fun refreshMicPermission(context: Context, micPermissionGranted: MutableState<Boolean>) {
    setMicPermissionGranted(
        micPermissionGranted,
        ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") ==
            PackageManager.PERMISSION_GRANTED
    )
}

internal fun stopRecording(realtimeWavSplitter: RealtimeWavSplitter) {
    realtimeWavSplitter.stop()
}

/**
 * The recording is cancelled and stopped before the new session starts, so no recording from the
 * old session is still running when the new one begins.
 */
private fun resetChatSession(bindings: ChatRouteBindings, realtimeWavSplitter: RealtimeWavSplitter) {
    bindings.cancelRecording()
    stopRecording(realtimeWavSplitter)
    bindings.startNewConversationSession()
}

// Forwards host resume/pause to the bindings, refreshing the mic permission on resume
// and stopping any recording on pause.
private fun DisposableEffectScope.observeHostLifecycle(
    lifecycleOwner: LifecycleOwner,
    bindings: ChatRouteBindings,
    context: Context,
    micPermissionGranted: MutableState<Boolean>,
    realtimeWavSplitter: RealtimeWavSplitter,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                bindings.onHostResumed()
                // Re-checked on every resume so a permission changed outside the app is picked up
                // on return.
                refreshMicPermission(context, micPermissionGranted)
            }

            Lifecycle.Event.ON_PAUSE -> {
                bindings.onHostPaused()
                // Stops capture on pause so the microphone is not kept open while the host is in
                // the background.
                stopRecording(realtimeWavSplitter)
            }

            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removes the observer and stops recording when the effect leaves composition, which can
    // happen without an ON_PAUSE while the host stays resumed.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopRecording(realtimeWavSplitter)
    }
}

private fun onTypewriterRevealed(bindings: ChatRouteBindings, messageId: String) {
    bindings.markTypewriterRevealed(messageId)
}

private fun onSendMessage(bindings: ChatRouteBindings, text: String) {
    bindings.sendMessage(text)
}

private fun onMessagePlayClick(bindings: ChatRouteBindings, message: ChatMessage) {
    bindings.onMessagePlayClick(message)
}

private fun onSpeechMuted(bindings: ChatRouteBindings, muted: Boolean) {
    bindings.onSpeechMuted(muted)
}

/**
 * No-op text callback for slots that must accept text but act on none.
 */
private val ignoreText: (String) -> Unit = {}

private fun messageText(messageTextState: MutableState<String>): String = messageTextState.value

private fun setMessageText(messageTextState: MutableState<String>, text: String) {
    messageTextState.value = text
}

private fun inputFocusRequestKey(inputFocusRequestKeyState: MutableIntState): Int =
    inputFocusRequestKeyState.intValue

private fun setInputFocusRequestKey(inputFocusRequestKeyState: MutableIntState, key: Int) {
    inputFocusRequestKeyState.intValue = key
}

private fun recordingButtonState(
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
): RecordingButtonState = recordingButtonStateHolder.value

private fun setRecordingButtonState(
    recordingButtonStateHolder: MutableState<RecordingButtonState>,
    state: RecordingButtonState,
) {
    recordingButtonStateHolder.value = state
}
