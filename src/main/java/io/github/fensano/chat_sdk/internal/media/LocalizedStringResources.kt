/*
 * Turns a set of configurable string resource ids into ready-to-use text for the chat screens.
 * Each id in ChatStringResources is looked up once, during construction. A library default is used
 * wherever the id is Resources.ID_NULL. The results are stored in one ResolvedStringResources, and
 * localization returns it on every read. fromSerialized is the entry point for a JSON-encoded
 * configuration: it decodes the JSON and then hands it to the constructor. Because the text is
 * fixed at construction, a later locale or configuration change is not reflected until a new
 * instance is built from a fresh context.
 */
package io.github.fensano.chat_sdk.internal.media

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.shared.model.ChatStringResources
import kotlinx.serialization.json.Json

internal class LocalizedStringResources(
    private val context: Context,
    stringResources: ChatStringResources = ChatStringResources(),
) {
    private val resources: Resources = context.resources
    /**
     * Assigned exactly once, in init, so every read of localization returns this same object.
     */
    private val resolvedStrings: ResolvedStringResources

    val localization: ResolvedStringResources
        get() = resolvedStrings

    init {
        // Each field pairs a configured id with its default: for example, an unset playText id
        // falls back to R.string.rtcs_play_text.
        resolvedStrings = ResolvedStringResources(
            playText = resolve(stringResources.playText, R.string.rtcs_play_text),
            chatAssistant = resolve(stringResources.chatAssistant, R.string.rtcs_chat_assistant),
            enterMessage = resolve(stringResources.enterMessage, R.string.rtcs_enter_message),
            listening = resolve(stringResources.listening, R.string.rtcs_listening),
            processing = resolve(stringResources.processing, R.string.rtcs_processing),
            ready = resolve(stringResources.ready, R.string.rtcs_ready),
            idle = resolve(stringResources.idle, R.string.rtcs_idle),
            sessionExpired = resolve(stringResources.sessionExpired, R.string.rtcs_session_expired),
            conversationClosedDueInactivity = resolve(stringResources.conversationClosedDueInactivity, R.string.rtcs_due_to_inactivity_conversation_was_closed),
            pressAndHoldToRecord = resolve(stringResources.pressAndHoldToRecord, R.string.rtcs_press_and_hold_to_record),
            recording = resolve(stringResources.recording, R.string.rtcs_recording),
            send = resolve(stringResources.send, R.string.rtcs_send),
            transcribing = resolve(stringResources.transcribing, R.string.rtcs_transcribing),
            quitTitle = resolve(stringResources.quitTitle, R.string.rtcs_quit),
            quitMessage = resolve(stringResources.quitMessage, R.string.rtcs_quit_message),
            yes = resolve(stringResources.yes, R.string.rtcs_yes),
            no = resolve(stringResources.no, R.string.rtcs_no),
            closeConversation = resolve(stringResources.closeConversation, R.string.rtcs_close_conversation),
            talkWithAssistant = resolve(stringResources.talkWithAssistant, R.string.rtcs_talk_with_assistant),
            welcomeTitle = resolve(stringResources.welcomeTitle, R.string.rtcs_welcome_title),
            heroTagline = resolve(stringResources.heroTagline, R.string.rtcs_hero_tagline),
            muteAudio = resolve(stringResources.muteAudio, R.string.rtcs_mute_audio),
            unmuteAudio = resolve(stringResources.unmuteAudio, R.string.rtcs_unmute_audio),
            showMessages = resolve(stringResources.showMessages, R.string.rtcs_show_messages),
            startNewConversation = resolve(stringResources.startNewConversation, R.string.rtcs_start_new_conversation),
            slideToCancel = resolve(stringResources.slideToCancel, R.string.rtcs_slide_to_cancel),
            cancelRecording = resolve(stringResources.cancelRecording, R.string.rtcs_cancel_recording),
            stopRecording = resolve(stringResources.stopRecording, R.string.rtcs_stop_recording),
            selectLanguage = resolve(stringResources.selectLanguage, R.string.rtcs_select_language),
            openQrScanner = resolve(stringResources.openQrScanner, R.string.rtcs_open_qr_scanner),
            recommendedVenues = resolve(stringResources.recommendedVenues, R.string.rtcs_recommended_venues),
        )
    }

    private fun resolve(@StringRes configuredResId: Int, @StringRes fallbackResId: Int): String {
        // Only Resources.ID_NULL triggers the fallback. Any other value, valid or not, is passed
        // to getString, which throws Resources.NotFoundException for an id that does not exist.
        val resolvedResId = configuredResId.takeIf { it != Resources.ID_NULL } ?: fallbackResId
        return context.getString(resolvedResId)
    }

    companion object {
        /**
         * A null string yields all defaults. Otherwise the JSON must decode into
         * ChatStringResources; if it cannot, kotlinx.serialization throws a
         * SerializationException. Under the default Json settings, unknown keys also cause this
         * exception.
         */
        fun fromSerialized(context: Context, serializedStringResources: String?): LocalizedStringResources {
            val stringResources = serializedStringResources
                ?.let { Json.decodeFromString<ChatStringResources>(it) }
                ?: ChatStringResources()

            return LocalizedStringResources(context = context, stringResources = stringResources)
        }
    }
}
