/*
 * Describes a WebSocket failure by category, with optional user text, code, reason and cause; only
 * TERMINAL makes isTerminal true.
 */
package io.github.fensano.chat_sdk.internal

data class WebSocketError(
    val type: Type,
    val userMessage: String? = null,
    val code: Int? = null,
    val reason: String? = null,
    val cause: Throwable? = null,
) {
    enum class Type { RETRYABLE, PROTOCOL, TERMINAL }
    val isTerminal: Boolean get() = type == Type.TERMINAL
}
