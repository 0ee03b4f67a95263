/*
 * Shows chat messages in a RecyclerView through ListAdapter. The diff callback matches rows by id
 * and rebinds those whose fields differ. The view type is the message role's ordinal, which picks
 * the assistant or user holder. After each list change, onListUpdated runs only when the last
 * message's id changes. Assistant rows get their play-sound click handler at bind time.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.shared.model.ChatColors

/**
 * Rows are the same message when their ids match; a changed field (audio, playing) rebinds the row.
 */
private val diffUtil = object : DiffUtil.ItemCallback<ChatMessage>() {
    override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean = oldItem == newItem
}

internal class MessagesAdapter(
    private val chatColors: ChatColors,
    private val onPlaySound: (ChatMessage) -> Unit,
    private val onListUpdated: ((List<ChatMessage>) -> Unit)? = null,
) : ListAdapter<ChatMessage, RecyclerView.ViewHolder>(diffUtil) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Every role other than ASSISTANT falls through to the user row.
            MessageRole.ASSISTANT.ordinal -> MessageAssistantViewHolder.create(
                parent,
                chatColors
            )
            else -> MessageUserViewHolder.create(parent, chatColors)
        }
    }

    override fun onCurrentListChanged(previousList: MutableList<ChatMessage>, currentList: MutableList<ChatMessage>) {
        super.onCurrentListChanged(previousList, currentList)
        val previousLastId = previousList.lastOrNull()?.id
        val currentLastId = currentList.lastOrNull()?.id
        // This fires when a message is appended or the last one is replaced, for example ids [1,2]
        // becoming [1,2,3]. It does not fire on content-only updates or when the list becomes
        // empty.
        if (currentLastId != null && currentLastId != previousLastId) {
            onListUpdated?.invoke(currentList)
        }
    }

    override fun getItemViewType(position: Int): Int = getItem(position).messageRole.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Only the assistant holder receives isLast.
        val isLast = position == itemCount - 1
        if (viewType == MessageRole.ASSISTANT.ordinal) {
            (holder as? MessageAssistantViewHolder)?.apply {
                bind(getItem(position), isLast)
                binding.ivPlaySound.setOnClickListener {
                    // At click time the message is read again from the current list at the
                    // position captured during bind.
                    onPlaySound(getItem(position))
                }
            }
        } else {
            (holder as? MessageUserViewHolder)?.bind(getItem(position))
        }
    }
}
