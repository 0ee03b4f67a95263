/*
 * Groups Android drawable resource IDs for chat backgrounds and the bot image, serializable with
 * kotlinx.serialization under names matching the properties.
 */
package io.github.fensano.chat_sdk.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each ID defaults to 0, so fields left out of the serialized input decode to 0.
 */
@Serializable
data class DrawableRes(
    @SerialName("backgroundTyping")
    @param:androidx.annotation.DrawableRes val backgroundTyping: Int = 0,
    @SerialName("backgroundRecording")
    @param:androidx.annotation.DrawableRes val backgroundRecording: Int = 0,
    @SerialName("botHeroImage")
    @param:androidx.annotation.DrawableRes val botHeroImage: Int = 0,
    @SerialName("conversationBackgroundImage")
    @param:androidx.annotation.DrawableRes val conversationBackgroundImage: Int = 0,
)
