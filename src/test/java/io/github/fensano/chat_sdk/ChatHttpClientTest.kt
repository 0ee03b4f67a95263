/*
 * Runs RealTimeChatService and ChatHttpClient against a fresh TestBackend, then reads back what
 * the server recorded with take and count. It checks each call's method, headers and JSON or
 * multipart body. It also checks three behaviours: logging leaves out message text; the session id
 * from one chat reply goes out with the next message until reset; and the retry loop retries one
 * failure but turns five into an IOException. The backoff is timed on runTest's virtual clock.
 */
package io.github.fensano.chat_sdk

import io.github.fensano.chat_sdk.internal.ChatHttpClient
import io.github.fensano.chat_sdk.internal.RealTimeChatService
import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import java.io.IOException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend calls through ChatHttpClient and RealTimeChatService against MockWebServer. */
class ChatHttpClientTest {
    private val backend = TestBackend()
    private val app = TestBackend.app
    /**
     * The service talks to this test's server through the backend's endpoints.
     */
    private val service = RealTimeChatService(backend.endpoints)

    @After
    fun tearDown() = backend.close()

    /**
     * Each request is taken from the server after its call returns, so its body reflects exactly
     * what the service sent.
     */
    @Test
    fun eachCallSendsItsRequestAndReadsTheAnswer() = runBlocking {
        val assistant = service.getAssistant("a1", app)
        assertEquals("Gastro", assistant.name)
        // The app's client secret, "secret", travels in the x-client-secret header.
        assertEquals("secret", backend.take("/assistants/a1").headers["x-client-secret"])

        // The message " hi " goes out trimmed to "hi". A first message carries a null sessionId,
        // plus isGeneral true and scope "general".
        assertEquals("You said: hi", service.sendGeneralChatMessage("a1", " hi ", "en", app).reply)
        val chat = backend.take("/v1/chat")
        assertEquals("POST", chat.method)
        assertEquals(
            """{"sessionId":null,"venueId":"a1","isGeneral":true,"userMessage":"hi","language":"en","scope":"general"}""",
            chat.body!!.utf8(),
        )

        // The upload is multipart. The regex lets header lines sit between the field name and the
        // blank line, but it cannot cross a "-" boundary, so "de" must be this field's own value.
        val wav = byteArrayOf(1, 2, 3)
        assertEquals("pizza please", service.transcribeSpeech("de", wav.toRequestBody("audio/wav".toMediaType()), app))
        val stt = backend.take("/v1/stt").body!!.utf8()
        assertTrue(stt.contains("name=\"audio_file\"; filename=\"recording.wav\""))
        assertTrue(Regex("name=\"language_code\"[^-]*\r\n\r\nde\r\n").containsMatchIn(stt))

        // The voice name " Anna " is sent trimmed, and the rate and pitch pass through. With a
        // null provider the body carries "elevenlabs". The 64 response bytes come back unchanged.
        val audio = service.synthesizeSpeech("Hello", AssistantVoice("en", " Anna ", null, 1.1, 0.5), "en", app)
        assertArrayEquals(ByteArray(64) { 1 }, audio)
        assertEquals(
            """{"provider":"elevenlabs","text":"Hello","languageCode":"en","voiceName":"Anna","speakingRate":1.1,"pitch":0.5}""",
            backend.take("/v1/tts").body!!.utf8(),
        )
    }

    /**
     * Captures every record logged through java.util.logging's root logger during one call. The
     * handler is removed in finally, so later tests are unaffected even if the call throws.
     */
    @Test
    fun logsKeepNoMessageText() = runBlocking {
        val logged = StringBuilder()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("").addHandler(handler)
        try {
            service.sendGeneralChatMessage("a1", "my private words", "en", app)
        } finally {
            Logger.getLogger("").removeHandler(handler)
        }
        // The path is logged, but the user's text never is.
        assertTrue(logged.contains("/v1/chat"))
        assertFalse(logged.contains("my private words"))
    }

    /**
     * The default reply returns sessionId "s-1". The second message carries it, and after
     * resetGeneralChatSession the third goes out with null again.
     */
    @Test
    fun sessionIdGoesWithTheNextMessageUntilReset() = runBlocking {
        service.sendGeneralChatMessage("a1", "one", "en", app)
        service.sendGeneralChatMessage("a1", "two", "en", app)
        service.resetGeneralChatSession()
        service.sendGeneralChatMessage("a1", "three", "en", app)
        // The capture keeps the raw JSON value, so null and the quoted "s-1" are told apart. take
        // returns the three chat requests in the order they were sent.
        val sessions = List(3) { Regex("\"sessionId\":([^,]*)").find(backend.take("/v1/chat").body!!.utf8())!!.groupValues[1] }
        assertEquals(listOf("null", "\"s-1\"", "null"), sessions)
    }

    @Test
    fun failureThenSuccessIsRetried() = runBlocking {
        var calls = 0
        // The first chat call answers 500 and every later one answers ok, so exactly two requests
        // reach the server.
        backend.chat = { request -> if (calls++ == 0) TestBackend.json("{}", 500) else TestBackend.json("""{"reply":"ok"}""") }
        assertEquals("ok", service.sendGeneralChatMessage("a1", "x", "en", app).reply)
        assertEquals(2, backend.count("/v1/chat"))
    }

    /**
     * runTest skips delays on virtual time, so the backoff advances testScheduler.currentTime
     * without real waiting.
     */
    @Test
    fun fiveFailuresEndInAnIOExceptionWithTheLastCause() = runTest {
        var attempts = 0
        val error = runCatching {
            // The block always throws. Attempts are numbered from 1, so the last is 5, and its
            // exception becomes the IOException's cause.
            ChatHttpClient(backend.endpoints).withRetry("op") { attempt -> attempts = attempt; throw IllegalStateException("fail $attempt") }
        }.exceptionOrNull()
        assertTrue(error is IOException)
        assertEquals("op failed after 5 attempts", error!!.message)
        assertEquals("fail 5", error.cause!!.message)
        assertEquals(5, attempts)
        // backoff 500 + 1000 + 2000 + 4000 ms between the five attempts
        assertEquals(7_500L, testScheduler.currentTime)
    }

    /**
     * Transcription and speech calls return null rather than throwing when there is nothing usable
     * to give back.
     */
    @Test
    fun absentTranscriptionsAndVoicesGiveNothing() = runBlocking {
        // When content is null, the trimmed text is used: " spoken " becomes "spoken".
        backend.stt = { TestBackend.json("""{"content":null,"text":" spoken "}""") }
        assertEquals("spoken", service.transcribeSpeech("en", ByteArray(1).toRequestBody(), app))
        // Blank content with no text field gives null.
        backend.stt = { TestBackend.json("""{"content":"  "}""") }
        assertNull(service.transcribeSpeech("en", ByteArray(1).toRequestBody(), app))

        // A blank voice name gives null without contacting the server. The 500 that follows also
        // gives null after a single request; the count of 1 proves both points.
        assertNull(service.synthesizeSpeech("Hello", AssistantVoice("en", "  "), "en", app))
        backend.tts = { TestBackend.json("{}", 500) }
        assertNull(service.synthesizeSpeech("Hello", AssistantVoice("en", "Anna"), "en", app))
        assertEquals(1, backend.count("/v1/tts"))
    }
}
