package io.github.fensano.chat_sdk

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.recyclerview.widget.RecyclerView
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import java.io.Closeable
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** MockWebServer on 127.0.0.1 answering the backend's four calls; each answer can be replaced. */
internal class TestBackend : Closeable {
    private val server = MockWebServer()
    /**
     * A blocking queue lets take wait with a timeout; take removes what it returns.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Paths are never removed, so count covers every request since the server started, including
     * those already consumed by take.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Each handler is read at dispatch time, so a replacement applies to the next request.
     */
    var assistant: () -> MockResponse = { json(ASSISTANT) }
    /**
     * Echoes the captured userMessage: "hi" returns "You said: hi". It always returns sessionId
     * "s-1" and one recommendation for Luigi's Pizza.
     */
    var chat: (RecordedRequest) -> MockResponse = { request ->
        val said = Regex("\"userMessage\":\"([^\"]*)\"").find(request.body!!.utf8())!!.groupValues[1]
        json("""{"reply":"You said: $said","sessionId":"s-1","recommended_restaurants":[{"company_id":"c1","restaurant_id":"r1","name":"Luigi's Pizza","logo_url":"not provided"}]}""")
    }
    /**
     * Both fields are set, so a client that reads content sees "pizza please", never "ignored".
     */
    var stt: () -> MockResponse = { json("""{"content":"pizza please","text":"ignored"}""") }
    /**
     * Answers with 64 bytes that are all 1.
     */
    var tts: () -> MockResponse = { MockResponse.Builder().body(Buffer().write(ByteArray(64) { 1 })).build() }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request is recorded before its handler runs, so it is counted even while the
                // handler blocks, as the latch in ChatViewModelTest does.
                requests.add(request)
                paths.add(request.url.encodedPath)
                return when (request.url.encodedPath) {
                    "/assistants/a1" -> assistant()
                    "/v1/chat" -> chat(request)
                    "/v1/stt" -> stt()
                    "/v1/tts" -> tts()
                    else -> MockResponse.Builder().code(404).build()
                }
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val endpoints get() = Endpoints(server.url("").newBuilder().host("127.0.0.1").build().toString().trimEnd('/'))

    /** The next request to [path], waiting up to five seconds. */
    fun take(path: String): RecordedRequest {
        // Requests to other paths are discarded while searching. The 5 s limit applies to each
        // poll, so the search only fails once no request at all arrives for 5 s.
        while (true) {
            val request = requests.poll(5, TimeUnit.SECONDS) ?: error("no request to $path")
            if (request.url.encodedPath == path) return request
        }
    }

    fun count(path: String) = paths.count { it == path }

    override fun close() = server.close()

    companion object {
        val app = ChatApp(clientId = "client", clientSecret = "secret", assistantId = "a1", language = "en")

        const val ASSISTANT = """{"isActive":true,"name":"Gastro","iconUrl":" https://x/icon.png ",
            "avatar":{"name":"  ","backgroundImage":"https://x/bg.png","backgroundImageMobile":"https://x/bg-m.png"},
            "useTts":true,"voices":[{"language":"en-GB","name":"Anna","provider":"","speakingRate":1.1,"pitch":0.5}],
            "shortcuts":[{"type":"WELCOME_MESSAGE","text":"Hi there","translations":[{"language":"de","text":"Hallo"},{"language":"en","text":"Welcome to the chat"}]}]}"""

        /** Feeds a sine wave, then silence after [loudSamples], to every AudioRecord, 20 ms a read; counts the samples fed. */
        fun feedMicrophone(loudSamples: Int = Int.MAX_VALUE): AtomicInteger {
            // One counter runs across every read and every AudioRecord, so its value is the total
            // number of samples fed.
            val samples = AtomicInteger()
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // The real sleep paces reads roughly like a live microphone.
                    Thread.sleep(20)
                    // Fills 16-bit little-endian samples, low byte first. A sample of 300 becomes
                    // the bytes 44 and 1.
                    for (i in 0 until sizeInBytes / 2) {
                        val n = samples.getAndIncrement()
                        val sample = if (n < loudSamples) (8000 * sin(n / 8.0)).toInt() else 0
                        audioData[offsetInBytes + 2 * i] = sample.toByte()
                        audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                    }
                    // Every read reports the full requested size.
                    return sizeInBytes
                }
            })
            return samples
        }

        fun json(body: String, code: Int = 200): MockResponse =
            MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

        /**
         * Runs the main looper until [condition] holds, while the backend answers on other threads. The
         * clock moves 10 ms a step, and a step runs at most 100 tasks: endless animations ask for frame
         * after frame.
         */
        fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            // The timeout uses the real wall clock, while SystemClock.uptimeMillis is
            // Robolectric's clock, which this loop moves forward itself.
            val end = System.currentTimeMillis() + timeoutMs
            val looper = shadowOf(Looper.getMainLooper())
            while (System.currentTimeMillis() < end) {
                val until = SystemClock.uptimeMillis() + 10
                var tasks = 0
                // Runs up to 100 tasks while the looper has work pending or has a task scheduled
                // within the next 10 ms. A scheduled time of 0 is not counted as due.
                while (tasks++ < 100 && (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() in 1..until)) looper.runOneTask()
                // When the tasks did not already move the clock past the step's end, it is
                // advanced to it, so delayed tasks come due on later steps.
                if (SystemClock.uptimeMillis() < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()))
                if (condition()) return
                // The real sleep gives the server threads time to answer.
                Thread.sleep(10)
            }
            // One last check after the timeout, failing with the waited-for name.
            assertTrue("timed out waiting for $what", condition())
        }

        /** The Compose root under [view], or null while no composition is attached. */
        fun composeRoot(view: View): ViewRootForTest? {
            // Depth-first in child order; the first ViewRootForTest found is returned.
            if (view is ViewRootForTest) return view
            if (view is ViewGroup) (0 until view.childCount).forEach { i -> composeRoot(view.getChildAt(i))?.let { return it } }
            return null
        }

        /** The texts of the message rows [list] has laid out, in order. */
        fun rowTexts(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).mapNotNull { position ->
            list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()
        }
    }
}
