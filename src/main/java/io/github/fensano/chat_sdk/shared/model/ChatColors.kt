package io.github.fensano.chat_sdk.shared.model

import kotlinx.serialization.Serializable

/**
 * Configurable colors for the chat UI.
 * Applications can override defaults by passing custom colors.
 */
@Serializable
data class ChatColors(
    val isDarkTheme: Boolean = true,

    // Main background
    val windowBackground: Long = 0xFFCCCCCC,

    // Message bubbles
    val userMessageBackground: Long = 0xFFE91E5C,

    // Title and connection status
    val titleColor: Long = 0xFF242424,
    val statusConnectedColor: Long = 0xFF00D514,
    val statusDisconnectedColor: Long = 0xFFEB0000,

    val userMessageTextColor: Long = 0xFFFFFFFF,
    val assistantMessageBackground: Long = 0xFFD5D5D5,
    val assistantMessageTextColor: Long = 0xFF3E3E3E,

    val iconSendEnabledColor: Long = 0xFFE91E5C,
    val iconSendDisabledColor: Long = 0xFFBBBBBB,

    val iconRecordEnabledColor: Long = 0xFFE91E5C,
    val iconRecordDisabledColor: Long = 0xFFBBBBBB,

    val iconPlaySoundColor: Long = 0xFFE91E5C,

    val messageTextColor: Long = 0xFFFFFFFF,
    val messageHintColor: Long = 0xFFAAAAAA,
    val messageBackgroundColor: Long = 0xFF222222,

    val dialogTitleBackground: Long = 0xFFCCCCCC,
    val dialogTitleTextColor: Long = 0xFF242424,
    val dialogBodyBackgroundColor: Long = 0xFFCCCCCC,
    val dialogMessageTextColor: Long = 0xFF242424,

    val dialogPositiveButtonBackgroundColor: Long = 0xFF000000,
    val dialogNegativeButtonBackgroundColor: Long = 0xFF000000,
    val dialogPositiveButtonTextColor: Long = 0xFFFFFFFF,
    val dialogNegativeButtonTextColor: Long = 0xFFFFFFFF,
)
