/*
 * Publishes the audio playing flag through the view model's emitter.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

internal suspend fun ChatViewModel.emitAudioPlaying(isPlaying: Boolean) {
    _isAudioPlaying.emit(isPlaying)
}
