/*
 * Swaps the send and record buttons as the message field's text changes, so only one of them is
 * visible and clickable at a time.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.text.Editable
import android.text.TextWatcher
import android.view.View.GONE
import android.view.View.VISIBLE

internal class ChatActivityTextWatcher(private val chatActivity: ChatActivity) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Any edit, including clearing the field, stops playback through the view model.
        chatActivity.chatViewModel.stopPlayer()
        // Null text counts as length 0, so an emptied field brings the record button back.
        val isTextNotEmpty = (text?.length ?: 0) > 0
        chatActivity.binding.btnSend.visibility = if (isTextNotEmpty) VISIBLE else GONE
        chatActivity.binding.btnSend.isClickable = isTextNotEmpty
        chatActivity.binding.btnSend.isFocusable = isTextNotEmpty
        chatActivity.binding.btnRecord.visibility = if (isTextNotEmpty) GONE else VISIBLE
        chatActivity.binding.btnRecord.isClickable = !isTextNotEmpty
        chatActivity.binding.btnRecord.isFocusable = !isTextNotEmpty
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
