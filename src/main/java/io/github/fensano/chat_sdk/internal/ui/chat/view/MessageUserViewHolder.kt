/*
 * Builds and fills the row for a user's chat message. create inflates the layout and applies the
 * configured text and background colors once. bind then sets the message text and a time string,
 * and hides the time view when that string is empty.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.github.fensano.chat_sdk.databinding.RtcsRowMessageUserBinding
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.internal.util.DateTimeParser
import io.github.fensano.chat_sdk.shared.model.ChatColors

internal class MessageUserViewHolder(
    private val binding: RtcsRowMessageUserBinding,
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(item: ChatMessage) {
        val timestamp = DateTimeParser.toSimpleTimeString(item.timestamp)
        binding.tvMessage.text = item.content
        binding.tvTimestamp.text = timestamp
        // When the string is empty the view is set to GONE, so the row takes no space for a blank
        // time.
        binding.tvTimestamp.isVisible = timestamp.isNotEmpty()
    }

    companion object {
        fun create(parent: ViewGroup, chatColors: ChatColors): MessageUserViewHolder {
            val binding = RtcsRowMessageUserBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // Colors are set here rather than in bind, so a recycled holder keeps them across
            // rebinds.
            binding.tvMessage.setTextColor(ColorUtil.toColor(chatColors.userMessageTextColor))
            binding.rootLayout.backgroundTintList = ColorUtil.toColorStateList(chatColors.userMessageBackground)
            return MessageUserViewHolder(binding)
        }
    }
}
