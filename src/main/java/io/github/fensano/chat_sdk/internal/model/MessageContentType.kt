/*
 * Enum tying each supported message content-type string to a constant, with a lookup back from the
 * string.
 */
package io.github.fensano.chat_sdk.internal.model

internal enum class MessageContentType(val contentType: String) {
    TEXT("text"),
    AUDIO_MPEG("audio/mpeg"),
    IMAGE("image"),
    WIDGET_REDIRECT("widget/redirect");

    companion object {
        /**
         * Matching is exact and case-sensitive: "Text" or "audio/mp3" return null rather than a
         * constant.
         */
        fun fromType(type: String): MessageContentType? {
            return when (type) {
                TEXT.contentType -> TEXT
                AUDIO_MPEG.contentType -> AUDIO_MPEG
                IMAGE.contentType -> IMAGE
                WIDGET_REDIRECT.contentType -> WIDGET_REDIRECT
                else -> null
            }
        }
    }
}
