/*
 * Serializable transcription reply; both fields default to null, so either may be absent.
 */
package io.github.fensano.chat_sdk.internal.model

import kotlinx.serialization.Serializable

@Serializable
data class GeneralTranscribeResponse(
    val content: String? = null,
    val text: String? = null,
)
