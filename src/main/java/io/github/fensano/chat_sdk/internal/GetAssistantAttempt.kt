/*
 * Fetches one assistant by id with a GET under the base URL and decodes the JSON body into a
 * GeneralAssistant; any non-success status throws IOException instead.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.GeneralAssistant
import io.github.fensano.chat_sdk.shared.model.ChatApp
import java.io.IOException

internal suspend fun ChatHttpClient.getAssistantAttempt(
    attempt: Int,
    assistantId: String,
    chatApp: ChatApp
): GeneralAssistant {
    get(
        url = "${endpoints.httpBaseUrl}/assistants/$assistantId",
        headers = appHeaders(chatApp)
    ).use { resp ->
        if (!resp.isSuccessful) {
            // On failure only the status code and message go into the exception; the body is not
            // read.
            throw IOException("Get assistant failed: ${resp.code} ${resp.message}")
        }
        val body = resp.body.string()
        return jsonParser.decodeFromString(GeneralAssistant.serializer(), body)
    }
}
