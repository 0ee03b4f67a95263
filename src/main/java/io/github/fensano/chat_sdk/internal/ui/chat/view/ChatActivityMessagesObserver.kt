/*
 * Updates the chat input, the connection status dot and the error feedback from each messages-flow
 * emission. The connection flag enables or disables the text field and record button, and it picks
 * the tint of the status circle. An inactivity closure also cancels recording, stops the audio
 * splitter and replaces the input hint. WebSocket errors are toasted once per event id. Throwables
 * other than socket exceptions open a dialog that ends the task.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.widget.Toast
import androidx.core.content.ContextCompat
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import kotlinx.coroutines.flow.collectLatest
import java.net.SocketException

internal class ChatActivityMessagesObserver(private val chatActivity: ChatActivity) {
    suspend fun observe() {
        chatActivity.chatViewModel.messagesFlow.collectLatest { result ->
            chatActivity.binding.etMessage.isEnabled = result.connected
            chatActivity.binding.btnRecord.isEnabled = result.connected
            if (result.conversationEndedDueInactivity) {
                chatActivity.chatViewModel.cancelRecording()
                chatActivity.realtimeWavSplitter.stop()
                chatActivity.binding.etMessage.hint =
                    chatActivity.localizedStringResources.localization.conversationClosedDueInactivity

            }
            chatActivity.binding.vStatus.background =
                ContextCompat.getDrawable(chatActivity, R.drawable.rtcs_ic_circle)
            chatActivity.binding.vStatus.backgroundTintList = if (result.connected) {
                ColorUtil.toColorStateList(chatActivity.chatThemeProvider.getColor().statusConnectedColor)
            } else {
                ColorUtil.toColorStateList(chatActivity.chatThemeProvider.getColor().statusDisconnectedColor)
            }

            // An id of 0 means there is no error, so nothing is shown. The id stored on the
            // activity stops a re-emitted result, such as id 5 arriving twice, from showing the
            // same toast again.
            if (result.webSocketErrorEventId != 0L && result.webSocketErrorEventId != chatActivity.lastWebSocketErrorEventId) {
                chatActivity.lastWebSocketErrorEventId = result.webSocketErrorEventId
                result.webSocketErrorMessage?.let { errorMessage ->
                    Toast.makeText(chatActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }

            // Socket exceptions are dropped without a dialog, probably because the status dot
            // already shows the disconnect.
            result.throwable?.let { error ->
                when (error) {
                    is SocketException -> {
                        // -- ignore
                    }

                    else -> {
                        // Confirming with Ok finishes and removes the task, so any such error ends
                        // the chat session. The fallback text covers throwables that have no
                        // message.
                        chatActivity.chatDialog.showDialog(
                            context = chatActivity,
                            title = chatActivity.localizedStringResources.localization.chatAssistant,
                            message = error.message
                                ?: "Some error happened. Please try to re-open the chat window.",
                            positiveButtonText = "Ok",
                            onPositiveClick = {
                                chatActivity.finishAndRemoveTask()
                            }
                        )
                    }
                }
            }
        }
    }
}
