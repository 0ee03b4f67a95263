/*
 * Enum for the two chat roles; fromRole maps a role string back to a constant.
 */
package io.github.fensano.chat_sdk.internal.model

internal enum class MessageRole(val role: String) {
    USER("user"),
    ASSISTANT("assistant");

    companion object {
        /**
         * Any unlisted or differently cased string, such as "system" or "User", yields null.
         */
        fun fromRole(role: String): MessageRole? {
            return when (role) {
                USER.role -> USER
                ASSISTANT.role -> ASSISTANT
                else -> null
            }
        }
    }
}
