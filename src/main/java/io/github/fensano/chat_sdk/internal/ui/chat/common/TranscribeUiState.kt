/*
 * Immutable snapshot of the voice transcription UI. All fields default to IDLE or null, so a fresh
 * instance shows no message, error or toast.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.model.TranscribeErrorResponse

internal data class TranscribeUiState(
    val speechState: SpeechState = SpeechState.IDLE,
    val message: String? = null,
    val transcribeErrorResponse: TranscribeErrorResponse? = null,
    val toastMessage: String? = null,
    val throwable: Throwable? = null
)
