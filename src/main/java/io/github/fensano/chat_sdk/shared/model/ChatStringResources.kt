/*
 * Holds Android string resource IDs for the chat screen's text as a serializable value. Every
 * field is an Int checked by the @StringRes lint annotation and defaults to 0, so a caller can set
 * only the IDs it needs through named arguments, or change a few later with the data class copy().
 */
package io.github.fensano.chat_sdk.shared.model

import androidx.annotation.StringRes
import kotlinx.serialization.Serializable

/**
 * Serialization stores the raw Int IDs, not the text. Android assigns these IDs at build time, so
 * values decoded in a different build of the app may refer to other strings.
 */
@Serializable
public data class ChatStringResources(
    @StringRes
    val playText: Int = 0,
    @StringRes
    val chatAssistant: Int = 0,
    @StringRes
    val enterMessage: Int = 0,
    @StringRes
    val listening: Int = 0,
    @StringRes
    val processing: Int = 0,
    @StringRes
    val ready: Int = 0,
    @StringRes
    val idle: Int = 0,
    @StringRes
    val sessionExpired: Int = 0,
    @StringRes
    val conversationClosedDueInactivity: Int = 0,
    @StringRes
    val pressAndHoldToRecord: Int = 0,
    @StringRes
    val recording: Int = 0,
    @StringRes
    val send: Int = 0,
    @StringRes
    val transcribing: Int = 0,
    @StringRes
    val quitTitle: Int = 0,
    @StringRes
    val quitMessage: Int = 0,
    @StringRes
    val yes: Int = 0,
    @StringRes
    val no: Int = 0,
    @StringRes
    val closeConversation: Int = 0,
    @StringRes
    val talkWithAssistant: Int = 0,
    @StringRes
    val welcomeTitle: Int = 0,
    @StringRes
    val heroTagline: Int = 0,
    @StringRes
    val muteAudio: Int = 0,
    @StringRes
    val unmuteAudio: Int = 0,
    @StringRes
    val showMessages: Int = 0,
    @StringRes
    val startNewConversation: Int = 0,
    @StringRes
    val slideToCancel: Int = 0,
    @StringRes
    val cancelRecording: Int = 0,
    @StringRes
    val stopRecording: Int = 0,
    @StringRes
    val selectLanguage: Int = 0,
    @StringRes
    val openQrScanner: Int = 0,
    @StringRes
    val recommendedVenues: Int = 0,
)
