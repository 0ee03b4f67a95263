/*
 * Checks the model rules without a server. These are voice choice by base language, the welcome
 * text's fallbacks, and the mapping of recommended restaurants to redirect options. They also
 * cover parsing WebSocket frames into FrameAction values and folding an event into ChatUiState
 * with mapWebSocketEvent. Only parseWebSocketFrame is called on the service, with "c1" as the
 * conversation id.
 */
package io.github.fensano.chat_sdk

import io.github.fensano.chat_sdk.internal.RealTimeChatService
import io.github.fensano.chat_sdk.internal.RealTimeChatService.Event
import io.github.fensano.chat_sdk.internal.RealTimeChatService.FrameAction
import io.github.fensano.chat_sdk.internal.WebSocketConnectionState
import io.github.fensano.chat_sdk.internal.WebSocketError
import io.github.fensano.chat_sdk.internal.model.AssistantShortcut
import io.github.fensano.chat_sdk.internal.model.AssistantVoice
import io.github.fensano.chat_sdk.internal.model.GeneralAssistant
import io.github.fensano.chat_sdk.internal.model.RecommendedRestaurant
import io.github.fensano.chat_sdk.internal.model.ShortcutTranslation
import io.github.fensano.chat_sdk.internal.model.selectVoiceForLanguage
import io.github.fensano.chat_sdk.internal.model.toRestaurantRedirectOptions
import io.github.fensano.chat_sdk.internal.model.welcomeMessageForLanguage
import io.github.fensano.chat_sdk.internal.ui.chat.common.ChatUiState
import io.github.fensano.chat_sdk.internal.ui.chat.common.mapWebSocketEvent
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the chat rests on: language matching, welcome text, recommendations, frames. */
class GeneralChatModelsTest {
    /**
     * A voice tagged with a regional code, so matches must come from the base language.
     */
    private val voice = AssistantVoice(language = "en-GB", name = "Anna")

    @Test
    fun voiceMatchesTheBaseLanguageOnlyWithTtsOn() {
        val assistant = GeneralAssistant(useTts = true, voices = listOf(AssistantVoice(language = "de"), voice))
        // " en_US " is trimmed and reduced to "en", which matches the second voice's "en-GB"; the
        // "de" voice before it is passed over.
        assertEquals(voice, assistant.selectVoiceForLanguage(" en_US "))
        // No matching voice, a null language, and useTts off each give null.
        assertNull(assistant.selectVoiceForLanguage("fr"))
        assertNull(assistant.selectVoiceForLanguage(null))
        assertNull(assistant.copy(useTts = false).selectVoiceForLanguage("en"))
    }

    @Test
    fun welcomeTextFallsBackFromLanguageToAnyTranslationToItsOwnText() {
        // The type is spelled "Welcome_Message" here and "WELCOME_MESSAGE" in
        // TestBackend.ASSISTANT, and both are found. The "faq" shortcut is never chosen.
        fun assistant(vararg translations: ShortcutTranslation) = GeneralAssistant(
            shortcuts = listOf(AssistantShortcut("faq", "no"), AssistantShortcut("Welcome_Message", " Hi ", translations.toList())),
        )
        val de = ShortcutTranslation("de", "Hallo")
        // "en" picks the "en-US" translation by base language, even though "de" comes first.
        assertEquals("Hello", assistant(de, ShortcutTranslation("en-US", "Hello")).welcomeMessageForLanguage("en"))
        // A blank "en" translation is skipped in favour of any other translation, here "Hallo".
        assertEquals("Hallo", assistant(ShortcutTranslation("en", " "), de).welcomeMessageForLanguage("en"))
        // With no translations, the shortcut's own text is used trimmed: " Hi " becomes "Hi".
        assertEquals("Hi", assistant().welcomeMessageForLanguage("en"))
        assertNull(GeneralAssistant().welcomeMessageForLanguage("en"))
    }

    @Test
    fun recommendationsNeedAnIdAndDropPlaceholderLogos() {
        // In the first entry the name is trimmed and the "Logo Not Provided" logo becomes null. In
        // the second, " r2 " is trimmed and the missing name falls back to that id. The third has
        // a blank id and is dropped.
        val options = listOf(
            RecommendedRestaurant("c1", "r1", " Luigi ", "Logo Not Provided"),
            RecommendedRestaurant("c2", " r2 ", null, "https://x/l.png"),
            RecommendedRestaurant("c3", "  ", "No id"),
        ).toRestaurantRedirectOptions()
        assertEquals(
            listOf(RestaurantRedirectOption("Luigi", "r1", "c1", null), RestaurantRedirectOption("r2", "r2", "c2", "https://x/l.png")),
            options,
        )
    }

    @Test
    fun framesBecomeActionsAndStates() {
        val service = RealTimeChatService(Endpoints("http://127.0.0.1:1"))
        // An empty object, even padded with spaces, asks for a pong.
        assertEquals(FrameAction.SendPong, service.parseWebSocketFrame(" {} ", "c1"))
        // A connect frame leads to subscribing to the given conversation id.
        assertEquals(FrameAction.Subscribe("c1"), service.parseWebSocketFrame("""{"connect":{}}""", "c1"))
        // A subscribe frame reports the channel "conversation.c1".
        assertEquals(
            FrameAction.EmitEvent(Event.Subscribed("conversation.c1")),
            service.parseWebSocketFrame("""{"subscribe":{}}""", "c1"),
        )
        // A push whose data type carries "conversation.ended" after other text still ends the
        // conversation.
        assertEquals(
            FrameAction.EmitEvent(Event.ConversationEnded),
            service.parseWebSocketFrame("""{"push":{"data":[{"type":"x conversation.ended"}]}}""", "c1"),
        )
        // Text that is not JSON becomes a PROTOCOL error.
        val malformed = (service.parseWebSocketFrame("nope", "c1") as FrameAction.EmitEvent).event as Event.Error
        assertEquals(WebSocketError.Type.PROTOCOL, malformed.webSocketError!!.type)
        // A disconnect that allows reconnecting becomes a RETRYABLE error.
        val retry = (service.parseWebSocketFrame("""{"disconnect":{"reconnect":true}}""", "c1") as FrameAction.EmitEvent).event as Event.Error
        assertEquals(WebSocketError.Type.RETRYABLE, retry.webSocketError!!.type)

        // A connect frame carrying an error is mapped to TERMINAL_ERROR. The state gets the fixed
        // message, takes the event id it is given (7), and drops connected.
        val refused = (service.parseWebSocketFrame("""{"connect":{"error":{"code":4,"reason":"no"}}}""", "c1") as FrameAction.EmitEvent).event
        val state = ChatUiState(connected = true).mapWebSocketEvent(refused, nextErrorEventId = 7)
        assertEquals(WebSocketConnectionState.TERMINAL_ERROR, state.webSocketConnectionState)
        assertEquals("Connection lost. Please start a new conversation.", state.webSocketErrorMessage)
        assertEquals(7L, state.webSocketErrorEventId)
        assertTrue(!state.connected)
        // ConversationEnded applied to the state sets the inactivity flag.
        assertTrue(state.mapWebSocketEvent(Event.ConversationEnded, 8).conversationEndedDueInactivity)
    }
}
