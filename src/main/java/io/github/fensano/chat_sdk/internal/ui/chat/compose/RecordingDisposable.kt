/*
 * Ends a recording effect when Compose disposes it, detaching the lifecycle observer from its
 * owner and then stopping the splitter's recording.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter

private class RecordingDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val splitter: RealtimeWavSplitter
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means later lifecycle events no longer reach the observer.
        owner.lifecycle.removeObserver(observer)
        stopRecording(splitter)
    }
}
