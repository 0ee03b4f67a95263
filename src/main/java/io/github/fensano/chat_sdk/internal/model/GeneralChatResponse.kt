/*
 * Serializable chat reply in which sessionId and recommended_restaurants may be absent from the
 * JSON and then default to null and an empty list.
 */
package io.github.fensano.chat_sdk.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GeneralChatResponse(
    val reply: String,
    val sessionId: String? = null,
    @SerialName("recommended_restaurants")
    val recommendedRestaurants: List<RecommendedRestaurant> = emptyList(),
)
