/*
 * Connects the press-and-hold record control to ChatActivity. Starting a recording stops playback.
 * If microphone permission is granted, it reveals the conversation and starts realtimeWavSplitter;
 * otherwise it asks for the permission. Stopping clears the audio visualizer and stops the
 * splitter.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.Manifest
import android.annotation.SuppressLint
import android.widget.Toast
import io.github.fensano.chat_sdk.internal.ui.custom.RecordingListener

internal class ChatActivityRecordingListener(private val activity: ChatActivity) : RecordingListener {
    @SuppressLint("MissingPermission")
    override fun onRecordStarted() {
        // Playback stops before the permission check, so it halts even when this press ends up
        // requesting permission instead of recording.
        activity.chatViewModel.stopPlayer()
        if (activity.permissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            activity.chatViewModel.sendInitialTriggerMessageIfNeeded()
            activity.revealConversation()
            activity.realtimeWavSplitter.start()
        } else {
            // On this branch realtimeWavSplitter.start() is not called, so this press records
            // nothing.
            activity.permissionHelper.checkAndRequest(
                Manifest.permission.RECORD_AUDIO,
                "Permission is required in order to enable speech to text service."
            )
        }
    }

    override fun onRecordStopped() {
        activity.binding.audioVisualizer.clearAmplitudes()
        activity.realtimeWavSplitter.stop()
    }

    override fun onRecordTooShort() {
        Toast.makeText(
            activity,
            activity.localizedStringResources.localization.pressAndHoldToRecord,
            Toast.LENGTH_SHORT
        ).show()
    }
}
