/*
 * Uploads a prepared multipart audio body with its language code to the speech-to-text endpoint
 * and returns the trimmed transcript, throwing IOException with the server's body on a non-success
 * status.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.GeneralTranscribeResponse
import io.github.fensano.chat_sdk.shared.model.ChatApp
import java.io.IOException
import okhttp3.RequestBody

internal suspend fun ChatHttpClient.transcribeSpeechAttempt(
    attempt: Int,
    requestBody: RequestBody,
    languageCode: String,
    chatApp: ChatApp
): String? {
    postMultipart(
        url = "${endpoints.httpBaseUrl}/v1/stt",
        requestBody = requestBody,
        languageCode = languageCode,
        headers = appHeaders(chatApp)
    ).use { resp ->
        if (!resp.isSuccessful) {
            val errBody = resp.body.string()
            throw IOException("Transcribe failed: ${resp.code} ${resp.message}; body=$errBody")
        }
        val body = resp.body.string()
        val parsed = jsonParser.decodeFromString(GeneralTranscribeResponse.serializer(), body)
        // content is used before text, so a null content with text " hi " gives "hi", and a result
        // that is empty after trimming gives null.
        return (parsed.content ?: parsed.text)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
