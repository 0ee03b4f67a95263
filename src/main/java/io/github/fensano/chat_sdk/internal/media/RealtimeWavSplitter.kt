/*
 * Records mono 16-bit PCM from the microphone on a background thread, keeps it in memory, and
 * delivers it as a WAV byte array through onStatusChange when recording ends. start() opens the
 * AudioRecord and launches readLoop, which appends each chunk to currentSegment, reports a 0–10
 * level through onRmsChanged, and counts consecutive quiet time. Once that quiet time reaches
 * silenceTimeoutMs, readLoop calls stop(), which releases the recorder and posts IDLE with the
 * WAV-wrapped segment, or null if nothing was recorded. All callbacks are posted to the main
 * looper. currentSegment, silenceAccumMs and running are shared between the caller's thread and
 * the reader thread.
 */
package io.github.fensano.chat_sdk.internal.media

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresPermission
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

class RealtimeWavSplitter(
    private val sampleRate: Int = 16000,
    private val chunkMs: Int = 100,                   // veličina bafera u ms
    private val silenceThreshold: Int = 500,          // prag tišine
    private val silenceTimeoutMs: Int = 2000,
    private val onStatusChange: ((Status, ByteArray?) -> Unit)? = null,
    private val onRmsChanged: ((Float) -> Unit)? = null
) {

    enum class Status { RECORDING, IDLE }

    private val bytesPerSample = 2
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val encoding = AudioFormat.ENCODING_PCM_16BIT
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With the defaults, 16000 * 2 * 100 / 1000 = 3200 bytes per read, which is 1600 samples.
     */
    private val chunkSizeBytes =
        (sampleRate * bytesPerSample * chunkMs / 1000.0).toInt()

    /**
     * If the platform minimum is smaller than one chunk, the chunk size is used instead, so the
     * recorder buffer can always hold a full read.
     */
    private val minBufferSize =
        AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)
            .coerceAtLeast(chunkSizeBytes)

    private var audioRecord: AudioRecord? = null
    /**
     * start and stop write this flag, and stop may run on the reader thread itself. The loop reads
     * it on every pass.
     */
    @Volatile
    private var running = false

    private val currentSegment = ByteArrayOutputStream()
    /**
     * Milliseconds of back-to-back chunks below silenceThreshold. Any louder chunk resets it to 0,
     * and so does start.
     */
    private var silenceAccumMs = 0

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun start() {
        // A second call while recording is ignored, so no second recorder or reader thread is
        // created.
        if (running) return

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            encoding,
            minBufferSize
        )

        audioRecord?.startRecording()
        // Set before the thread starts, so readLoop does not see false and exit at once.
        running = true
        silenceAccumMs = 0
        currentSegment.reset()

        Thread { readLoop() }.start()
    }

    fun stop() {
        // Cleared first so readLoop leaves its loop after the current pass, including when stop is
        // called from inside readLoop.
        running = false
        try {
            audioRecord?.stop()
        } catch (_: Exception) {}
        try {
            audioRecord?.release()
        } catch (_: Exception) {}
        audioRecord = null

        // kada se ručno zaustavi, odmah pošalji segment
        if (currentSegment.size() > 0) {
            val wavBytes = buildWav(currentSegment.toByteArray())
            // wavBytes is built before posting, so the reset on the next line does not empty what
            // the callback receives.
            mainHandler.post { onStatusChange?.invoke(Status.IDLE, wavBytes) }
            currentSegment.reset()
        } else {
            mainHandler.post { onStatusChange?.invoke(Status.IDLE, null) }
        }
    }

    private fun readLoop() {
        val buffer = ByteArray(chunkSizeBytes)

        mainHandler.post { onStatusChange?.invoke(Status.RECORDING, null) }

        while (running) {
            // After stop has nulled the recorder this yields 0, and negative error codes from read
            // also take the skip branch.
            val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
            if (bytesRead <= 0) {
                Thread.yield()
                continue
            }

            currentSegment.write(buffer, 0, bytesRead)

            // Only the bytes read this pass are measured, not stale bytes left at the end of the
            // buffer.
            val rms = calcRms(buffer, bytesRead)
            val srRms = toSpeechRecognizerRms(rms)   // mapiramo na 0–10
            mainHandler.post {
                Log.d(javaClass.simpleName, "RMS INSIDE SPLITTER: $srRms")
                onRmsChanged?.invoke(srRms)
            }

            // Each quiet chunk adds chunkMs. With the defaults, 20 quiet chunks in a row reach
            // 2000 ms.
            if (rms < silenceThreshold) {
                silenceAccumMs += chunkMs
            } else {
                silenceAccumMs = 0
            }
            // Quiet for the timeout ends the recording here, and stop sends the segment.
            if (silenceAccumMs >= silenceTimeoutMs) stop()
        }
    }

    private fun calcRms(bytes: ByteArray, read: Int): Int {
        val samples = read / bytesPerSample
        if (samples <= 0) return 0
        var sumSquares = 0.0
        var i = 0
        // A trailing odd byte is skipped. The sum is still divided by read / 2 samples.
        while (i + 1 < read) {
            // Little-endian sample: the low byte is masked to unsigned and the high byte keeps its
            // sign. For example, bytes 0x00 and 0xFF give -256.
            val sample = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
            sumSquares += sample.toDouble() * sample
            i += bytesPerSample
        }
        val mean = sumSquares / samples
        return sqrt(mean).toInt()
    }

    private fun buildWav(pcmData: ByteArray): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        // With the default 16000 Hz, 16000 * 1 * 16 / 8 = 32000 bytes per second.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val totalDataLen = pcmData.size
        val totalSize = 44 + totalDataLen

        val byteArrayOutputStream = ByteArrayOutputStream()
        val writer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)

        writer.put("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF size excludes the 8-byte "RIFF"+size prefix. For 3200 PCM bytes, 3244 - 8 = 3236.
        writer.putInt(totalSize - 8)
        writer.put("WAVE".toByteArray(Charsets.US_ASCII))
        writer.put("fmt ".toByteArray(Charsets.US_ASCII))
        // fmt chunk length 16, followed by audio format 1 (uncompressed PCM).
        writer.putInt(16)
        writer.putShort(1)
        writer.putShort(channels.toShort())
        writer.putInt(sampleRate)
        writer.putInt(byteRate)
        // Block align: 1 channel * 16 bits / 8 = 2 bytes per frame.
        writer.putShort((channels * bitsPerSample / 8).toShort())
        writer.putShort(bitsPerSample.toShort())
        writer.put("data".toByteArray(Charsets.US_ASCII))
        writer.putInt(totalDataLen)

        byteArrayOutputStream.write(writer.array())
        byteArrayOutputStream.write(pcmData)
        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Konverzija dB u SpeechRecognizer.onRmsChanged opseg (0–10).
     */
    private fun toSpeechRecognizerRms(rms: Int): Float {
        // log10 of zero is undefined, so silence maps straight to 0.
        if (rms <= 0) return 0f

        // RMS → dB converted to Float
        val dB: Float = (20 * log10(rms / 32768.0)).toFloat()

        // [-60 .. 0] -> [0 .. 10]
        val normalized = (dB + 60f) / 6f
        // Example: rms 3277 gives about -20 dB, and (-20 + 60) / 6 ≈ 6.67. Any rms below about 33
        // (under -60 dB) clamps to 0.
        return normalized.coerceIn(0f, 10f)
    }
}
