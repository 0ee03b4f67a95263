/*
 * Collects transcription UI state only while the activity's lifecycle is at least CREATED.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun ChatActivity.observeTranscribeState() {
    repeatOnLifecycle(Lifecycle.State.CREATED) { collectTranscribeState() }
}
