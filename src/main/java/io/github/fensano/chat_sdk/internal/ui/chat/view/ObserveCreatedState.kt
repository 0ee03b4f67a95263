/*
 * Runs collectCreatedState while the activity is at least CREATED, cancelling it on destroy.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun ChatActivity.observeCreatedState() {
    repeatOnLifecycle(Lifecycle.State.CREATED) { collectCreatedState() }
}
