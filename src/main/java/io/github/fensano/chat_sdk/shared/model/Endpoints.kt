/*
 * Carries the serialized httpBaseUrl value, using its default when the key is absent.
 */
package io.github.fensano.chat_sdk.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Endpoints(
    @SerialName("httpBaseUrl")
    val httpBaseUrl: String = "",
)
