/*
 * Posts an already serialized chat payload to the chat endpoint with the app's headers and decodes
 * the reply into a GeneralChatResponse; `use` closes the response on every path.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.GeneralChatResponse
import io.github.fensano.chat_sdk.shared.model.ChatApp
import java.io.IOException

internal suspend fun ChatHttpClient.sendGeneralChatMessageAttempt(
    attempt: Int,
    payload: String,
    chatApp: ChatApp
): GeneralChatResponse {
    post(
        url = "${endpoints.httpBaseUrl}/v1/chat",
        bodyJson = payload,
        headers = appHeaders(chatApp)
    ).use { resp ->
        if (!resp.isSuccessful) {
            // The error body is read here so that the server's detail appears in the exception
            // message.
            val body = resp.body.string()
            throw IOException("General chat failed: ${resp.code} ${resp.message}; body=$body")
        }
        val body = resp.body.string()
        return jsonParser.decodeFromString(GeneralChatResponse.serializer(), body)
    }
}
