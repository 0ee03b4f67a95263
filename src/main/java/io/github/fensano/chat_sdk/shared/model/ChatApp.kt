package io.github.fensano.chat_sdk.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * App configuration model.
 */
@Serializable
data class ChatApp(
    @SerialName("x-client-id")
    val clientId: String = "",
    @SerialName("x-client-secret")
    val clientSecret: String = "",
    val assistantId: String = "",
    val language: String? = "en",
    val triggerBotMessage: String? = null
)
