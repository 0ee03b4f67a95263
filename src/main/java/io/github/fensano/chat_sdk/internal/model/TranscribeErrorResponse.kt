package io.github.fensano.chat_sdk.internal.model

import kotlinx.serialization.Serializable

/**
 * An error the speech-to-text backend reports; code 400011 means the conversation was closed for
 * inactivity.
 */
@Serializable
internal data class TranscribeErrorResponse(
    val code: Int? = null,
    val message: String? = null,
)
