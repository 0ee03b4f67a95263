package io.github.fensano.chat_sdk.internal.ui.chat.common

import io.github.fensano.chat_sdk.internal.RealTimeChatService
import io.github.fensano.chat_sdk.internal.WebSocketConnectionState
import io.github.fensano.chat_sdk.internal.WebSocketError

/**
 * Fallback shown when a terminal socket error carries no user message of its own.
 */
private const val DEFAULT_TERMINAL_SOCKET_MESSAGE = "Connection lost. Please start a new conversation."

/**
 * Folds one socket event into the UI state; nextErrorEventId is stored only for terminal errors,
 * so each terminal error gets a fresh id.
 */
internal fun ChatUiState.mapWebSocketEvent(event: RealTimeChatService.Event, nextErrorEventId: Long): ChatUiState =
    when (event) {
        RealTimeChatService.Event.Connecting -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.CONNECTING,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            terminalErrorMessage = null,
            error = null
        )

        is RealTimeChatService.Event.Connected -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.CONNECTED,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            terminalErrorMessage = null,
            error = null
        )

        is RealTimeChatService.Event.Subscribed -> copy(
            isSubscribed = true,
            webSocketState = WebSocketConnectionState.SUBSCRIBED,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            terminalErrorMessage = null,
            error = null
        )

        is RealTimeChatService.Event.Reconnecting -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.RECONNECTING,
            reconnectAttempt = event.attempt,
            reconnectDelayMs = event.delayMs,
            terminalErrorMessage = null,
            error = null
        )

        // Leaves terminalErrorMessage as is, so a close that follows a terminal error keeps its
        // message on screen.
        RealTimeChatService.Event.Closed -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.DISCONNECTED,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            error = null
        )

        // Only branch that sets isConversationEnded; no other event here clears it.
        RealTimeChatService.Event.ConversationEnded -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.CONVERSATION_ENDED,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            terminalErrorMessage = null,
            isConversationEnded = true,
            error = null
        )

        is RealTimeChatService.Event.Error -> mapWebSocketError(event, nextErrorEventId)
        is RealTimeChatService.Event.Push -> copy(
            webSocketState = WebSocketConnectionState.SUBSCRIBED,
            terminalErrorMessage = null,
            error = null
        )
    }

/**
 * A missing webSocketError type means a plain failure, which is surfaced through error with the
 * raw cause.
 */
private fun ChatUiState.mapWebSocketError(
    event: RealTimeChatService.Event.Error,
    nextErrorEventId: Long
): ChatUiState =
    when (event.webSocketError?.type) {
        // Retryable errors drop the subscription but keep the reconnect counters, which the next
        // Reconnecting event overwrites.
        WebSocketError.Type.RETRYABLE -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.DISCONNECTED,
            terminalErrorMessage = null,
            error = null
        )

        // Protocol errors change nothing but error, leaving connection and subscription state
        // untouched.
        WebSocketError.Type.PROTOCOL -> copy(
            error = null
        )

        // Counters reset because no reconnect follows a terminal error.
        WebSocketError.Type.TERMINAL -> copy(
            isSubscribed = false,
            webSocketState = WebSocketConnectionState.TERMINAL_ERROR,
            reconnectAttempt = 0,
            reconnectDelayMs = 0,
            terminalErrorMessage = event.webSocketError.userMessage
                ?: DEFAULT_TERMINAL_SOCKET_MESSAGE,
            terminalErrorEventId = nextErrorEventId,
            error = null
        )

        // Connection state is left unchanged; only the subscription flag drops.
        null -> copy(
            isSubscribed = false,
            error = event.cause
        )
    }
