/*
 * Bundles a fixed set of text values into one immutable object that can be passed, compared and
 * copied as a unit.
 */
package io.github.fensano.chat_sdk.internal.media

/**
 * Each property is a non-null String with no default, so every value must be supplied at
 * construction; being internal, the class is visible only inside its module.
 */
internal data class ResolvedStringResources(
    val playText: String,
    val chatAssistant: String,
    val enterMessage: String,
    val listening: String,
    val processing: String,
    val ready: String,
    val idle: String,
    val sessionExpired: String,
    val conversationClosedDueInactivity: String,
    val pressAndHoldToRecord: String,
    val recording: String,
    val send: String,
    val transcribing: String,
    val quitTitle: String,
    val quitMessage: String,
    val yes: String,
    val no: String,
    val closeConversation: String,
    val talkWithAssistant: String,
    val welcomeTitle: String,
    val heroTagline: String,
    val muteAudio: String,
    val unmuteAudio: String,
    val showMessages: String,
    val startNewConversation: String,
    val slideToCancel: String,
    val cancelRecording: String,
    val stopRecording: String,
    val selectLanguage: String,
    val openQrScanner: String,
    val recommendedVenues: String,
)
