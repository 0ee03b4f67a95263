/*
 * Plays the speech audio of one chat message at a time, either from its URL or from its raw bytes
 * written to a temporary file. play first tears down any current playback, then prepares a
 * MediaPlayer asynchronously. Once the player is prepared, it reports PLAYING through the
 * callback. When playback completes, it reports STOPPED with a copy whose isPlaying is false.
 */
package io.github.fensano.chat_sdk.internal.media

import android.media.MediaPlayer
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import java.io.File

internal class AudioPlayer(private val onPlayingStatusChanged: ((PlayStatus, ChatMessage?) -> Unit)? = null) {

    private var mediaPlayer: MediaPlayer? = null
    private var playingChatMessage: ChatMessage? = null
    private var tempAudioFile: File? = null

    fun play(chatMessage: ChatMessage) {
        stop()

        // The URL wins when both are set. With neither, nothing plays and no status is reported.
        val audioSource = chatMessage.ttsAudioUrl ?: chatMessage.ttsAudioBytes?.let { audioBytes ->
            val file = File.createTempFile("rtcs-tts-", ".audio")
            file.writeBytes(audioBytes)
            file.deleteOnExit()
            // Remembered so that the next stop deletes the file when playback is torn down.
            tempAudioFile = file
            file.absolutePath
        }

        audioSource?.let { source ->
            playingChatMessage = chatMessage.copy(isPlaying = true)
            mediaPlayer = MediaPlayer().apply {
                setDataSource(source)
                setOnPreparedListener {
                    start()
                    onPlayingStatusChanged?.invoke(PlayStatus.PLAYING, playingChatMessage)
                }
                // Returning false leaves the error unhandled, so the completion listener runs: it
                // reports STOPPED and releases the player.
                setOnErrorListener { mp, what, extra ->
                    false
                }
                setOnCompletionListener {
                    val playing = playingChatMessage?.copy(isPlaying = false)
                    onPlayingStatusChanged?.invoke(PlayStatus.STOPPED, playing)
                    stop()
                }

                // Preparation runs in the background, so play returns before any sound starts.
                prepareAsync()
            }
        }

    }

    /**
     * stop reports no status change; only natural completion and a playback error send STOPPED.
     */
    fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        playingChatMessage = null
        mediaPlayer = null
        tempAudioFile?.delete()
        tempAudioFile = null
    }

    enum class PlayStatus {
        PLAYING,
        STOPPED
    }


}
