/*
 * Binds an assistant message into a recycled list row. The last message is typed out one character
 * at a time while its text-to-speech audio is still missing; older messages, and a last message
 * whose audio is ready, show in full at once. Typing runs on a main-thread Handler.
 * typingMessageId is the shared token that each typing step checks: stopTyping and showFullMessage
 * clear it, and startTypingLoop sets it, so a step left from an earlier binding stops. create
 * inflates the row and applies theme colors once, so bind only sets the text, timestamp and sound
 * icon.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.databinding.RtcsRowMessageAssistantBinding
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.internal.util.DateTimeParser
import io.github.fensano.chat_sdk.shared.model.ChatColors
import androidx.recyclerview.widget.RecyclerView

internal class MessageAssistantViewHolder(
    val binding: RtcsRowMessageAssistantBinding
) : RecyclerView.ViewHolder(binding.root) {
    private val typingHandler = Handler(Looper.getMainLooper())
    private var typingRunnable: Runnable? = null
    private var typingMessageId: String? = null
    /**
     * At 20 ms per character, a 100-character message takes about two seconds to type out.
     */
    private val TYPING_DELAY_MS = 20L
    private val TYPING_RESTART_DELAY_MS = 350L
    fun bind(item: ChatMessage, isLastMessage: Boolean) {
        val timestamp = DateTimeParser.toSimpleTimeString(item.timestamp)
        // The holder is reused for other items, so any typing left from the previous binding is
        // cancelled before this message is shown.
        stopTyping()
        val fullText = item.content
        // Either a non-empty URL or non-null bytes counts as ready audio.
        val hasTtsReady = !item.ttsAudioUrl.isNullOrEmpty() || item.ttsAudioBytes != null
        val shouldTypeWhileWaitingForAudio = isLastMessage && !hasTtsReady

        if (!isLastMessage) {
            showFullMessage(fullText)
            updateMeta(timestamp, item)
            return
        }

        // Each rebind of the last message while its audio is missing restarts typing from an empty
        // text.
        if (shouldTypeWhileWaitingForAudio) {
            startTypingLoop(item.id, fullText)
        } else {
            // TTS audio is already available, so show the full message immediately.
            showFullMessage(fullText)
        }

        updateMeta(timestamp, item)
    }

    private fun startTypingLoop(messageId: String, fullText: String) {
        typingMessageId = messageId
        typingRunnable = object : Runnable {
            // index is the number of characters shown, so the first step, with index 0, sets an
            // empty text.
            var index = 0
            override fun run() {
                // Returns without rescheduling if the token no longer matches, so a step from an
                // earlier binding cannot overwrite the current text.
                if (typingMessageId != messageId) return
                // The > check lets the step where index equals the length show the whole text. For
                // "Hi" the texts are "", "H", "Hi", and the next step stops.
                if (index > fullText.length) {
                    stopTyping()
                    return
                }
                binding.tvMessage.text = fullText.take(index)
                index++
                typingHandler.postDelayed(this, TYPING_DELAY_MS)
            }
        }
        // The first step is posted with no delay, so it runs on the next pass of the main loop.
        typingRunnable?.let { typingHandler.post(it) }
    }

    private fun showFullMessage(fullText: String) {
        // Clearing the token makes any typing step still queued return without touching the text.
        typingMessageId = null
        binding.tvMessage.text = fullText
    }

    private fun stopTyping() {
        typingMessageId = null
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        typingRunnable = null
    }

    private fun updateMeta(timestamp: String, item: ChatMessage) {
        binding.tvTimestamp.text = timestamp
        binding.tvTimestamp.visibility =
            if (timestamp.isNotEmpty()) View.VISIBLE else View.GONE

        // Uses the same audio test as bind. The icon shows stop while the item is playing and a
        // speaker otherwise.
        val hasSound = !item.ttsAudioUrl.isNullOrEmpty() || item.ttsAudioBytes != null
        binding.ivPlaySound.visibility = if (hasSound) View.VISIBLE else View.GONE
        binding.ivPlaySound.setImageResource(
            if (item.isPlaying) R.drawable.rtcs_ic_stop else R.drawable.rtcs_ic_speaker
        )
    }

    companion object {
        fun create(parent: ViewGroup, chatColors: ChatColors): MessageAssistantViewHolder {
            val binding = RtcsRowMessageAssistantBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            binding.apply {
                tvMessage.setTextColor(ColorUtil.toColor(chatColors.assistantMessageTextColor))
                tvTimestamp.setTextColor(ColorUtil.toColor(chatColors.assistantMessageTextColor))
                // The timestamp uses the message text color at half opacity.
                tvTimestamp.alpha = 0.5f
                root.backgroundTintList =
                    ColorUtil.toColorStateList(chatColors.assistantMessageBackground)
                ivPlaySound.imageTintList =
                    ColorUtil.toColorStateList(chatColors.iconPlaySoundColor)
            }
            return MessageAssistantViewHolder(binding)
        }
    }
}
