package io.github.fensano.chat_sdk.shared.theme

import androidx.annotation.StyleRes
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.shared.model.ChatColors

/**
 * Gives the colours of one chat and the activity theme that matches them; the companion holds the
 * two built-in palettes.
 */
class ChatThemeProvider(val color: ChatColors) {

    /** The style for setTheme: dark when [ChatColors.isDarkTheme] is set, light otherwise. */
    @get:StyleRes
    val theme: Int
        get() = if (color.isDarkTheme) R.style.RtcsChatTheme_Dark else R.style.RtcsChatTheme_Light

    @JvmName("chatColors")
    fun getColor(): ChatColors = color

    companion object {
        /** The default palette: the [ChatColors] defaults on a light theme. */
        @JvmField
        val lightChatColors = ChatColors(isDarkTheme = false)

        @JvmField
        val darkChatColors = ChatColors(
            isDarkTheme = true,
            windowBackground = 0xFF121212,
            titleColor = 0xFFEEEEEE,
            assistantMessageBackground = 0xFF2C2C2C,
            assistantMessageTextColor = 0xFFEEEEEE,
            messageHintColor = 0xFF8A8A8A,
            messageBackgroundColor = 0xFF2C2C2C,
            dialogTitleBackground = 0xFF2C2C2C,
            dialogTitleTextColor = 0xFFEEEEEE,
            dialogBodyBackgroundColor = 0xFF1E1E1E,
            dialogMessageTextColor = 0xFFEEEEEE,
            dialogPositiveButtonBackgroundColor = 0xFFE91E5C,
            dialogNegativeButtonBackgroundColor = 0xFF444444,
        )

        fun getDarkChatColors(): ChatColors = darkChatColors
    }
}
