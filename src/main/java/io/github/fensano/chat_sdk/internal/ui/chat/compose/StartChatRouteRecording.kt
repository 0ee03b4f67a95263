/*
 * Begins recording for a chat route; the suspending trigger-message step finishes before the
 * splitter starts recording with the same bindings.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import io.github.fensano.chat_sdk.internal.media.RealtimeWavSplitter
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatRouteBindings

internal suspend fun startChatRouteRecording(
    bindings: ChatRouteBindings,
    realtimeWavSplitter: RealtimeWavSplitter
) {
    bindings.sendInitialTriggerMessageIfNeeded()
    startRecording(realtimeWavSplitter, bindings)
}
