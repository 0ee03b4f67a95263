/*
 * Builds a text-to-speech JSON request from a voice and text, posts it through withRetry, and
 * returns the raw audio bytes, or null when no voice name is set or the server returns a
 * non-success status.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import io.github.fensano.chat_sdk.shared.model.ChatApp
import org.json.JSONObject

internal suspend fun ChatHttpClient.synthesizeSpeechPayload(
    voice: AssistantVoice,
    text: String,
    languageCode: String,
    chatApp: ChatApp
): ByteArray? {
    // The name must be non-empty after trimming, so " Amy " becomes "Amy", while a null or
    // all-blank name returns null before any request is sent.
    val voiceName = voice.name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A null or blank provider falls back to a fixed default name.
    val provider = voice.provider?.takeIf { it.isNotBlank() } ?: "elevenlabs"
    val body = JSONObject().apply {
        put("provider", provider)
        put("text", text)
        put("languageCode", languageCode)
        put("voiceName", voiceName)
        put("speakingRate", voice.speakingRate)
        put("pitch", voice.pitch)
    }.toString()

    return withRetry(operationName = "synthesizeSpeech") { attempt ->
        post(
            url = "${endpoints.httpBaseUrl}/v1/tts",
            bodyJson = body,
            headers = appHeaders(chatApp)
        ).use { resp ->
            if (!resp.isSuccessful) return@withRetry null
            resp.body.bytes()
        }
    }
}
