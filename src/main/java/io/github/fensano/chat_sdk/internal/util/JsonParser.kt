/*
 * Keeps one lenient Json configuration for all encoding and decoding, with null-tolerant helpers
 * around it.
 */
package io.github.fensano.chat_sdk.internal.util

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object JsonParser {
    val parser: Json = Json {
        // With this setting, null properties are left out when encoding, and missing nullable
        // fields decode as null.
        explicitNulls = false
        ignoreUnknownKeys = true
        isLenient = true
    }
    inline fun <reified T : Any?> String?.decodeFromJsonString(): T? {
        // A null or empty string gives null, but malformed JSON still throws from
        // decodeFromString.
        if (this.isNullOrEmpty()) return null
        return parser.decodeFromString<T>(this)
    }
    inline fun <reified T : Any?> T?.encodeToJsonString(): String? {
        if (this == null) return null
        return parser.encodeToString(this)
    }

}
