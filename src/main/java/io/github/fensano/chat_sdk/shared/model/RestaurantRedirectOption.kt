/*
 * Serializable redirect choice: name is required, while the other three fields default to null
 * when omitted.
 */
package io.github.fensano.chat_sdk.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RestaurantRedirectOption(
    val name: String,
    val assistantId: String? = null,
    val companyId: String? = null,
    val logoUrl: String? = null,
)
