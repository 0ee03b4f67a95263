/*
 * Describes one recommended restaurant decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys onto Kotlin properties.
 */
package io.github.fensano.chat_sdk.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so objects missing any of these keys still decode.
 */
@Serializable
internal data class RecommendedRestaurant(
    @SerialName("company_id")
    val companyId: String? = null,
    @SerialName("restaurant_id")
    val restaurantId: String? = null,
    val name: String? = null,
    @SerialName("logo_url")
    val logoUrl: String? = null,
)
