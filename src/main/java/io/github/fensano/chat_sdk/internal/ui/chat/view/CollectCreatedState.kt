package io.github.fensano.chat_sdk.internal.ui.chat.view

/**
 * The chat state (connection, inactivity, errors) reaches the views through
 * [ChatActivityMessagesObserver] for as long as the activity is created.
 */
internal suspend fun ChatActivity.collectCreatedState() {
    ChatActivityMessagesObserver(this).observe()
}
