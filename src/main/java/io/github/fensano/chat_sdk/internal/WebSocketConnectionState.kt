package io.github.fensano.chat_sdk.internal

/**
 * Connection state for WebSocket client.
 */
enum class WebSocketConnectionState {
    CONNECTING,
    CONNECTED,
    /**
     * SUBSCRIBED follows CONNECTED as a separate step.
     */
    SUBSCRIBED,
    RECONNECTING,
    DISCONNECTED,
    TERMINAL_ERROR,
    CONVERSATION_ENDED
}
