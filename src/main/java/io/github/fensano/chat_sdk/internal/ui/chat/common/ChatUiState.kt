/*
 * Holds one immutable snapshot of the chat screen: connection and reconnect progress, socket
 * errors, conversation flags, assistant metadata, restaurant choices and the latest message or
 * failure. With every default applied, it describes a screen that is disconnected, not loading and
 * has no conversation started.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.WebSocketConnectionState
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption

/**
 * Each field has a default, so callers can build it with named arguments and change single fields
 * through the generated copy().
 */
data class ChatUiState(
    val isLoading: Boolean = false,
    val connected: Boolean = false,
    val webSocketConnectionState: WebSocketConnectionState = WebSocketConnectionState.DISCONNECTED,
    val webSocketReconnectAttempt: Int = 0,
    val webSocketReconnectDelayMs: Long = 0L,
    val webSocketErrorMessage: String? = null,
    /** Id of the latest captured socket error event. */
    val webSocketErrorEventId: Long = 0L,
    val conversationEndedDueInactivity: Boolean = false,
    val conversationStarted: Boolean = false,
    val conversationOverlayVisible: Boolean = false,
    val assistantMetadataResolved: Boolean = false,
    val assistantName: String? = null,
    val assistantHeroImageUrl: String? = null,
    val assistantBackgroundImageUrl: String? = null,
    val restaurantOptions: List<RestaurantRedirectOption> = emptyList(),
    val message: String? = null,
    /** Text of the assistant's latest message. */
    val plainText: String? = null,
    val throwable: Throwable? = null,
)
