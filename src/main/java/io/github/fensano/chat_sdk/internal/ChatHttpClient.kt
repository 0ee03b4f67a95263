/*
 * Wraps one OkHttp client for the chat service. The GET, JSON POST and multipart POST helpers
 * block on the calling thread and return the raw Response, which the caller must close. Each
 * public suspend function switches to Dispatchers.IO and runs a per-attempt function under
 * withRetry. withRetry repeats any failure other than cancellation, with capped exponential
 * backoff. App credentials travel as the two headers from appHeaders, which the logging
 * interceptor masks.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import io.github.fensano.chat_sdk.internal.model.GeneralAssistant
import io.github.fensano.chat_sdk.internal.model.GeneralChatResponse
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject

/**
 * The 30 s callTimeout limits each whole call, so it ends a slow exchange before the 60 s read
 * timeout is reached.
 */
private fun defaultClient(): OkHttpClient =
    OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // Client credentials are sent as headers on every app call, so they are masked
                // before HEADERS logging prints the request.
                redactHeader("x-client-id")
                redactHeader("x-client-secret")
                // HEADERS level logs no payloads, so chat text and audio bytes stay out of the log.
                level = HttpLoggingInterceptor.Level.HEADERS
            }
        )
        .callTimeout(30L, TimeUnit.SECONDS)
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .pingInterval(10L, TimeUnit.SECONDS)
        .build()

internal class ChatHttpClient(
    internal val endpoints: Endpoints,
    private val client: OkHttpClient = defaultClient()
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    // Decoding tolerates extra server fields and loosely quoted JSON. A nullable property that is
    // missing from the input decodes as null instead of failing.
    internal val jsonParser =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
        }
    private val maxAttempts = 5
    private val initialBackoffMs = 500L
    private val maxBackoffMs = 5_000L
    private val backoffFactor = 2.0

    // The delay is 500 ms times 2^(attempt-1), capped at 5 000 ms. Attempts 1 to 4 wait 500, 1
    // 000, 2 000 and 4 000 ms; attempt 5 would reach 8 000 ms and be capped.
    private fun backoffDelayMs(attempt: Int): Long {
        val exp = (attempt - 1).coerceAtLeast(0)
        val delay = initialBackoffMs * Math.pow(backoffFactor, exp.toDouble())
        return delay.toLong().coerceAtMost(maxBackoffMs)
    }

    // addHeader appends, so repeated names in headers are all sent.
    internal fun get(url: String, headers: Map<String, String> = emptyMap()): Response =
        client.newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build()).execute()

    internal fun post(url: String, bodyJson: String, headers: Map<String, String> = emptyMap()): Response =
        client.newCall(
            Request.Builder()
                .url(url)
                .header("Content-Type", "application/json")
                .post(bodyJson.toRequestBody(jsonMediaType))
                .apply { if (headers.isNotEmpty()) headers.forEach { (k, v) -> addHeader(k, v) } }
                .build()
        ).execute()

    // Runs block up to maxAttempts times with exponential backoff; cancellation is never retried.
    internal suspend fun <T> withRetry(operationName: String, block: suspend (attempt: Int) -> T): T {
        var lastError: Throwable? = null
        // repeat is inline, so the return inside it returns from withRetry itself on the first
        // success.
        repeat(maxAttempts) { idx ->
            try {
                return block(idx + 1)
            } catch (t: Throwable) {
                // On the JVM, coroutine cancellation uses this exception type, including a
                // cancelled delay. Rethrowing it stops the loop instead of retrying a cancelled
                // coroutine.
                if (t is CancellationException) {
                    throw t
                }
                lastError = t
                // The final failure throws at once without sleeping. Across five failures the
                // total wait is 7.5 s.
                if (idx == maxAttempts - 1) {
                    throw IOException("$operationName failed after $maxAttempts attempts", lastError)
                }
                delay(backoffDelayMs(idx + 1))
            }
        }
        // Reached only if maxAttempts is zero or less, because each pass either returns or, on the
        // last pass, throws.
        throw IOException("$operationName failed after $maxAttempts attempts", lastError)
    }

    internal fun postMultipart(
        url: String,
        requestBody: RequestBody,
        languageCode: String,
        headers: Map<String, String> = emptyMap(),
    ): Response {
        // The part names and the fixed file name form the upload contract. The same RequestBody is
        // wrapped again on each call.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("audio_file", "recording.wav", requestBody)
            .addFormDataPart("language_code", languageCode)
            .build()
        return client.newCall(
            Request.Builder()
                .url(url)
                .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
                .post(multipartBody)
                .build()
        ).execute()
    }

    // These values are sent in clear headers. Only the logging interceptor hides them.
    internal fun appHeaders(chatApp: ChatApp): Map<String, String> = mapOf(
        "x-client-id" to chatApp.clientId,
        "x-client-secret" to chatApp.clientSecret,
    )

    // The blocking execute calls inside the attempts need an IO thread, not the caller's
    // dispatcher.
    suspend fun getAssistant(assistantId: String, chatApp: ChatApp): GeneralAssistant =
        withContext(Dispatchers.IO) {
            withRetry("getAssistant") { attempt -> getAssistantAttempt(attempt, assistantId, chatApp) }
        }

    suspend fun sendGeneralChatMessage(
        sessionId: String?,
        assistantId: String,
        message: String,
        language: String,
        chatApp: ChatApp
    ): GeneralChatResponse =
        withContext(Dispatchers.IO) {
            // The payload is built once outside withRetry, so every attempt sends the same body.
            val payload = JSONObject().apply {
                // org.json drops a key given a Kotlin null, so JSONObject.NULL keeps sessionId
                // present as an explicit JSON null.
                put("sessionId", sessionId ?: JSONObject.NULL)
                put("venueId", assistantId)
                put("isGeneral", true)
                // Only the message is trimmed; the language and ids are sent as given.
                put("userMessage", message.trim())
                put("language", language)
                put("scope", "general")
            }.toString()
            withRetry("sendGeneralChatMessage") { attempt -> sendGeneralChatMessageAttempt(attempt, payload, chatApp) }
        }

    suspend fun transcribeSpeech(
        languageCode: String,
        requestBody: RequestBody,
        chatApp: ChatApp
    ): String? =
        withContext(Dispatchers.IO) {
            // The same requestBody is handed to every attempt.
            withRetry("transcribeSpeech") { attempt -> transcribeSpeechAttempt(attempt, requestBody, languageCode, chatApp) }
        }

    suspend fun synthesizeSpeech(
        text: String,
        voice: AssistantVoice,
        languageCode: String,
        chatApp: ChatApp
    ): ByteArray? =
        withContext(Dispatchers.IO) {
            // Speech synthesis retries inside synthesizeSpeechPayload, where a refused request gives
            // no audio instead of an error.
            synthesizeSpeechPayload(voice, text, languageCode, chatApp)
        }
}
