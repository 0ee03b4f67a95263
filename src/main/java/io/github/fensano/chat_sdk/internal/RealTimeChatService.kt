/*
 * Wraps an HTTP client for assistant lookup, general chat, speech transcription and speech
 * synthesis, and turns raw WebSocket text frames into actions for a caller to carry out. The only
 * mutable state is the general chat session id. Each sendGeneralChatMessage passes the stored id,
 * which is null at first or after resetGeneralChatSession, then replaces it with the id from the
 * response, so successive calls chain into one session. parseWebSocketFrame checks frame kinds in
 * a fixed order: ping, malformed, disconnect, push, connect, subscribe, then fallback. It returns
 * the first match as a SendPong, Subscribe or EmitEvent.
 */
package io.github.fensano.chat_sdk.internal

import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import io.github.fensano.chat_sdk.internal.model.GeneralAssistant
import io.github.fensano.chat_sdk.internal.model.GeneralChatResponse
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class RealTimeChatService(
    private val endpoints: Endpoints,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val httpClient: ChatHttpClient = ChatHttpClient(endpoints),
) {

    /**
     * Null until the first chat reply, or after a reset; afterwards it holds whatever session id
     * the last chat response carried.
     */
    private var generalSessionId: String? = null

    suspend fun getAssistant(assistantId: String, chatApp: ChatApp): GeneralAssistant =
        httpClient.getAssistant(assistantId, chatApp)

    suspend fun sendGeneralChatMessage(
        assistantId: String,
        message: String,
        language: String,
        chatApp: ChatApp
    ): GeneralChatResponse {
        val result = httpClient.sendGeneralChatMessage(generalSessionId, assistantId, message, language, chatApp)
        // Overwritten on every call, so the next message continues the session the server just
        // returned.
        generalSessionId = result.sessionId
        return result
    }

    suspend fun transcribeSpeech(
        languageCode: String,
        requestBody: RequestBody,
        chatApp: ChatApp
    ): String? = httpClient.transcribeSpeech(languageCode, requestBody, chatApp)

    suspend fun synthesizeSpeech(
        text: String,
        voice: AssistantVoice,
        languageCode: String,
        chatApp: ChatApp
    ): ByteArray? = httpClient.synthesizeSpeech(text, voice, languageCode, chatApp)

    /**
     * The next sendGeneralChatMessage then sends a null id, which begins a new session.
     */
    fun resetGeneralChatSession() {
        generalSessionId = null
    }

    internal fun currentGeneralSessionId(): String? = generalSessionId

    sealed class Event {
        object Connecting : Event()
        data class Connected(val server: String?) : Event()
        data class Subscribed(val channel: String) : Event()
        data class Push(val channel: String, val json: String) : Event()
        data class Reconnecting(val attempt: Int, val delayMs: Long, val cause: Throwable?) : Event()
        data class Error(val cause: Throwable, val webSocketError: WebSocketError? = null) : Event()
        object ConversationEnded : Event()
        object Closed : Event()
    }

    /**
     * Result of parsing one frame: reply with a pong, subscribe to the conversation, or pass an
     * event on.
     */
    sealed class FrameAction {
        object SendPong : FrameAction()
        data class Subscribe(val conversationId: String) : FrameAction()
        data class EmitEvent(val event: Event) : FrameAction()
    }

    internal fun parseWebSocketFrame(text: String, conversationId: String): FrameAction {
        // An empty object frame is a server ping
        if (text.trim() == "{}") {
            return FrameAction.SendPong
        }

        // Any parse failure, including valid JSON that is not an object such as an array, becomes
        // a PROTOCOL error event instead of a thrown exception.
        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            return FrameAction.EmitEvent(
                Event.Error(
                    IOException("Malformed WebSocket frame", e),
                    WebSocketError(
                        type      = WebSocketError.Type.PROTOCOL,
                        reason    = "Malformed WebSocket frame",
                        cause     = e
                    )
                )
            )
        }

        // Disconnect is checked before push, connect and subscribe, so a frame carrying several of
        // these keys is treated as a disconnect. If reconnect is true, the error is RETRYABLE with
        // no user message. If reconnect is false or absent, it is TERMINAL with the user-facing
        // text. A blank reason becomes null and prints as unknown.
        root.optJSONObject("disconnect")?.let { disconnect ->
            val reason = disconnect.optString("reason").ifBlank { null }
            val reconnect = disconnect.optBoolean("reconnect", false)
            val throwable = IOException("WebSocket disconnect: ${reason ?: "unknown"}")
            return FrameAction.EmitEvent(
                Event.Error(
                    throwable,
                    WebSocketError(
                        type     = if (reconnect) WebSocketError.Type.RETRYABLE else WebSocketError.Type.TERMINAL,
                        userMessage = if (reconnect) null else USER_FACING_CONNECTION_ERROR,
                        reason   = reason,
                        cause    = throwable
                    )
                )
            )
        }

        // The channel comes from push.channel, else the top-level channel, else an empty string.
        // Any string value anywhere inside the push object that contains conversation.ended ends
        // the conversation. For example, {"push":{"data":{"type":"conversation.ended"}}} yields
        // ConversationEnded.
        root.optJSONObject("push")?.let { push ->
            val eventChannel = push.optString("channel").ifBlank { null }
                ?: root.optString("channel").ifBlank { null }
                ?: ""
            return if (containsStringValue(push, "conversation.ended")) {
                FrameAction.EmitEvent(Event.ConversationEnded)
            } else {
                FrameAction.EmitEvent(Event.Push(channel = eventChannel, json = text))
            }
        }

        // A connect reply without an error leads to subscribing to the given conversation. An
        // error found in connect or at the root is terminal and carries the user-facing message.
        root.optJSONObject("connect")?.let { connect ->
            findProtocolError(root, connect)?.let { error ->
                return FrameAction.EmitEvent(
                    Event.Error(
                        IOException("WebSocket connect failed: ${error.reason ?: "unknown"}"),
                        error.copy(userMessage = USER_FACING_CONNECTION_ERROR)
                    )
                )
            }
            return FrameAction.Subscribe(conversationId)
        }

        root.optJSONObject("subscribe")?.let { subscribe ->
            findProtocolError(root, subscribe)?.let { error ->
                return FrameAction.EmitEvent(
                    Event.Error(
                        IOException("WebSocket subscribe failed: ${error.reason ?: "unknown"}"),
                        error.copy(userMessage = USER_FACING_CONNECTION_ERROR)
                    )
                )
            }
            // The channel name is built from the id, so conversationId abc gives conversation.abc.
            return FrameAction.EmitEvent(Event.Subscribed("conversation.$conversationId"))
        }

        // Frames with none of the known keys are forwarded as a push with an empty channel.
        return FrameAction.EmitEvent(Event.Push(channel = "", json = text))
    }

    /**
     * An error in the payload wins over one at the root, and null means neither exists. Code is
     * set only when the key is present, and optInt yields 0 for a non-numeric value. Message is
     * preferred over reason, and blank values count as missing.
     */
    private fun findProtocolError(root: JSONObject, payload: JSONObject): WebSocketError? {
        val errorNode = payload.optJSONObject("error") ?: root.optJSONObject("error") ?: return null
        val code = if (errorNode.has("code")) errorNode.optInt("code") else null
        val reason = errorNode.optString("message").ifBlank { null }
            ?: errorNode.optString("reason").ifBlank { null }
        return WebSocketError(
            type      = WebSocketError.Type.TERMINAL,
            code      = code,
            reason    = reason
        )
    }

    /**
     * Recursive search through nested objects and arrays that matches string values only, by
     * substring. Keys, numbers and booleans never match.
     */
    private fun containsStringValue(value: Any?, target: String): Boolean {
        return when (value) {
            is JSONObject -> value.keys().asSequence().any { key ->
                containsStringValue(value.opt(key), target)
            }
            is JSONArray -> (0 until value.length()).any { index ->
                containsStringValue(value.opt(index), target)
            }
            is String -> value.contains(target)
            else -> false
        }
    }

    private companion object {
        /**
         * Attached to terminal connection errors only; retryable disconnects carry no user
         * message.
         */
        const val USER_FACING_CONNECTION_ERROR =
            "Connection lost. Please start a new conversation."
    }
}
