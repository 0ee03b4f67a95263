/*
 * Wraps the platform SpeechRecognizer to turn speech into text for a fixed locale string and
 * passes its events out as callbacks. startListening creates a recognizer on first use, with a
 * listener that maps recognizer events to a ListeningState plus a level. The listener passes the
 * top recognized string from final or partial results to onResult and turns error codes into text
 * with getErrorMessage. stopListening asks the recognizer to finish. release stops, destroys and
 * clears it, so a later startListening builds a fresh one. Helpers also report whether a specific
 * recognizer package handles the recognize intent and whether a language code matches a short
 * built-in list.
 */
package io.github.fensano.chat_sdk.internal.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

class SpeechToTextService(
    private val locale: String,
    private val onResult: (String) -> Unit,
    private val onError: ((String) -> Unit)? = null,
    private val onListeningStatusChange: ((ListeningState, Float) -> Unit)? = null
) {

    enum class ListeningState { READY, LISTENING, PROCESSING, IDLE }

    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Provera da li je Google Speech Recognition dostupan na uređaju.
     */
    fun isGoogleSpeechAvailable(context: Context): Boolean {
        val pm = context.packageManager
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        val activities = pm.queryIntentActivities(intent, 0)
        // True only when an activity handling the recognize intent belongs to this exact package.
        // Any other installed recognizer gives false.
        return activities.any { it.activityInfo.packageName == "com.google.android.googlequicksearchbox" }
    }

    /**
     * Start slušanja.
     */
    fun startListening(context: Context) {
        // The recognizer and its listener are created once and reused by later calls until release
        // clears them.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        onListeningStatusChange?.invoke(ListeningState.READY, 0f)
                    }

                    override fun onBeginningOfSpeech() {
                        onListeningStatusChange?.invoke(ListeningState.LISTENING, 0f)
                    }

                    override fun onRmsChanged(rmsdB: Float) {
                        // The level is forwarded in the recognizer's own units. The other state
                        // changes always send 0.
                        onListeningStatusChange?.invoke(ListeningState.LISTENING, rmsdB)
                    }

                    override fun onBufferReceived(buffer: ByteArray?) {}

                    override fun onEndOfSpeech() {
                        onListeningStatusChange?.invoke(ListeningState.PROCESSING, 0f)
                    }

                    override fun onError(error: Int) {
                        // The readable message is delivered before the IDLE state, so a UI can
                        // show the error before it resets.
                        onError?.invoke(getErrorMessage(error))
                        onListeningStatusChange?.invoke(ListeningState.IDLE, 0f)
                    }

                    override fun onResults(results: Bundle?) {
                        val matches = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        // Only the best match at index 0 is forwarded. Null or empty results skip
                        // onResult but still report IDLE.
                        if (!matches.isNullOrEmpty()) onResult(matches[0])
                        onListeningStatusChange?.invoke(ListeningState.IDLE, 0f)
                    }

                    override fun onPartialResults(results: Bundle?) {
                        val matches = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        // Partial results follow the same path as final ones: the top match goes
                        // to onResult and IDLE is reported.
                        if (!matches.isNullOrEmpty()) onResult(matches[0])
                        onListeningStatusChange?.invoke(ListeningState.IDLE, 0f)
                    }

                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }
        }

        // The locale string is passed as given for the language, with the free-form language
        // model.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now\u2026")
        }

        // Each call starts a new session on the same recognizer and listener.
        speechRecognizer?.startListening(intent)
    }

    /**
     * Stop slušanja.
     */
    fun stopListening() {
        // Does nothing if the recognizer was never created or has been released.
        speechRecognizer?.stopListening()
    }

    /**
     * Minimalna provera da li je jezik podržan.
     */
    fun isLanguageSupported(targetLang: String): Boolean {
        // Matches an exact code or one that starts with it. For example, "zh" and "en-US" return
        // true, while "z" and "" return false.
        val normalized = targetLang.lowercase(Locale.ROOT)
        // The prefix test uses no separator, so any code that begins with a listed entry matches.
        // For example, "esperanto" matches "es".
        return commonSpeechLanguages.any {
            it.lowercase(Locale.ROOT) == normalized ||
                    normalized.startsWith(it.lowercase(Locale.ROOT))
        }
    }

    /**
     * Case does not matter here, because isLanguageSupported lowercases both sides before
     * comparing.
     */
    val commonSpeechLanguages = listOf(
        "en", "de", "fr", "it", "es", "pt", "ru",
        "el", "ar", "hi", "id", "ja", "zh"
    )

    /**
     * Codes not listed fall through to "Unknown error: N", with the numeric code kept for
     * diagnosis.
     */
    fun getErrorMessage(errorCode: Int): String = when (errorCode) {
        SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
        SpeechRecognizer.ERROR_CLIENT -> "Client error"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
        SpeechRecognizer.ERROR_NETWORK -> "Network error"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "No recognition result matched"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
        SpeechRecognizer.ERROR_SERVER -> "Server error"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "Server disconnected"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Too many requests"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "Language not supported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Language unavailable"
        SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> "Cannot check language support"
        SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS -> "Can not listen to download events"
        else -> "Unknown error: $errorCode"
    }

    /**
     * After this, startListening can be called again and will create a new recognizer.
     */
    fun release() {
        stopListening()
        speechRecognizer?.destroy()
        speechRecognizer = null
    }
}
