/*
 * Turns each real-time chat service event into a new ChatUiState by copying the current state with
 * updated connection fields. Most branches set a connection state and reset the reconnect
 * counters. Error events are split by their webSocketError type in a private helper. The caller
 * supplies nextErrorEventId, but only terminal errors use it.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.RealTimeChatService
import io.github.fensano.chat_sdk.internal.WebSocketConnectionState
import io.github.fensano.chat_sdk.internal.WebSocketError

/**
 * Fallback text shown when a terminal error carries no userMessage of its own.
 */
private const val DEFAULT_TERMINAL_SOCKET_MESSAGE = "Connection lost. Please start a new conversation."

/**
 * connected becomes true only on Subscribed; Connected still leaves it false. Push sets SUBSCRIBED
 * but leaves connected and the reconnect fields as they were.
 */
internal fun ChatUiState.mapWebSocketEvent(event: RealTimeChatService.Event, nextErrorEventId: Long): ChatUiState =
    when (event) {
        // Connecting, Connected and Subscribed all clear the error message, throwable and
        // reconnect counters, so a new connection attempt starts with no stale error or retry
        // count.
        RealTimeChatService.Event.Connecting -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.CONNECTING,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            webSocketErrorMessage = null,
            throwable = null
        )

        is RealTimeChatService.Event.Connected -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.CONNECTED,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            webSocketErrorMessage = null,
            throwable = null
        )

        is RealTimeChatService.Event.Subscribed -> copy(
            connected = true,
            webSocketConnectionState = WebSocketConnectionState.SUBSCRIBED,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            webSocketErrorMessage = null,
            throwable = null
        )

        is RealTimeChatService.Event.Reconnecting -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.RECONNECTING,
            webSocketReconnectAttempt = event.attempt,
            webSocketReconnectDelayMs = event.delayMs,
            webSocketErrorMessage = null,
            throwable = null
        )

        // Leaves webSocketErrorMessage as is, so a close that follows a terminal error keeps its
        // message on screen.
        RealTimeChatService.Event.Closed -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.DISCONNECTED,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            throwable = null
        )

        // Only branch that sets conversationEndedDueInactivity; no other event here clears it.
        RealTimeChatService.Event.ConversationEnded -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.CONVERSATION_ENDED,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            webSocketErrorMessage = null,
            conversationEndedDueInactivity = true,
            throwable = null
        )

        is RealTimeChatService.Event.Error -> mapWebSocketError(event, nextErrorEventId)
        is RealTimeChatService.Event.Push -> copy(
            webSocketConnectionState = WebSocketConnectionState.SUBSCRIBED,
            webSocketErrorMessage = null,
            throwable = null
        )
    }

/**
 * A missing webSocketError type means a plain failure, which is surfaced through throwable with the
 * raw cause.
 */
private fun ChatUiState.mapWebSocketError(
    event: RealTimeChatService.Event.Error,
    nextErrorEventId: Long
): ChatUiState =
    when (event.webSocketError?.type) {
        // Retryable errors clear the message but keep webSocketReconnectAttempt and
        // webSocketReconnectDelayMs, so a following Reconnecting event supplies the retry numbers.
        WebSocketError.Type.RETRYABLE -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.DISCONNECTED,
            webSocketErrorMessage = null,
            throwable = null
        )

        // Protocol errors change nothing but throwable, leaving connection and subscription state
        // untouched.
        WebSocketError.Type.PROTOCOL -> copy(
            throwable = null
        )

        // Each terminal error gets the caller-supplied webSocketErrorEventId, so two terminal
        // errors with the same message still carry different ids. The reconnect counters are reset
        // because no retry follows.
        WebSocketError.Type.TERMINAL -> copy(
            connected = false,
            webSocketConnectionState = WebSocketConnectionState.TERMINAL_ERROR,
            webSocketReconnectAttempt = 0,
            webSocketReconnectDelayMs = 0,
            webSocketErrorMessage = event.webSocketError.userMessage
                ?: DEFAULT_TERMINAL_SOCKET_MESSAGE,
            webSocketErrorEventId = nextErrorEventId,
            throwable = null
        )

        // This branch changes neither webSocketConnectionState nor the error message, so the
        // previous connection state stays visible alongside the cause.
        null -> copy(
            connected = false,
            throwable = event.cause
        )
    }
