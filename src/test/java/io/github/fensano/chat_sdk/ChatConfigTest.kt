/*
 * Checks the config builder. A language override changes only the config's copy of the app, and
 * colors default to the light palette. languageFlags is passed through as given, and build refuses
 * a config that lacks an app or endpoints. A separate test maps each of the two palettes to its
 * activity theme.
 */
package io.github.fensano.chat_sdk

import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChatConfigTest {
    private val app = ChatApp(clientId = "c", clientSecret = "s", assistantId = "a1", language = "de")

    @Test
    fun buildsWithLanguageOverrideAndDefaults() {
        val config = chatConfig {
            app(app)
            language("en")
            endpoints(Endpoints("http://127.0.0.1:1"))
            languageFlags(mapOf("en" to "EN"))
        }
        // The override is applied to a copy, so the caller's app keeps "de".
        assertEquals(app.copy(language = "en"), config.chatApp)
        assertEquals("de", app.language)
        assertEquals(ChatThemeProvider.lightChatColors, config.chatColors)
        assertEquals(mapOf("en" to "EN"), config.languageFlags)
        // Without language(), chatApp is the given app unchanged.
        assertEquals(app, ChatConfigBuilder().app(app).endpoints(Endpoints("x")).build().chatApp)
    }

    @Test
    fun missingAppOrEndpointsIsRefused() {
        // Each of the two required parts, when left out on its own, makes chatConfig throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { chatConfig { endpoints(Endpoints("x")) } }
        assertThrows(IllegalArgumentException::class.java) { chatConfig { app(app) } }
    }

    @Test
    fun paletteChoosesTheActivityTheme() {
        // The theme resource follows the palette: light colors give the light theme, dark colors
        // give the dark one.
        assertEquals(R.style.RtcsChatTheme_Light, ChatThemeProvider(ChatThemeProvider.lightChatColors).theme)
        assertEquals(R.style.RtcsChatTheme_Dark, ChatThemeProvider(ChatThemeProvider.darkChatColors).theme)
    }
}
