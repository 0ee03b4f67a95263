/*
 * Switches the chat screen between a loading view and its main content by collecting the view
 * model's initialization state. Each emission restyles the loading view with the current theme
 * colors and then shows exactly one of the two views.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest

internal class ChatActivityInitializationObserver(private val chatActivity: ChatActivity) {

    suspend fun observe() {
        // Collection runs only while the activity is at least CREATED, and restarts if it returns
        // to that state.
        chatActivity.repeatOnLifecycle(Lifecycle.State.CREATED) {
            chatActivity.chatViewModel.initializationState.collectLatest { state ->
                chatActivity.loadingView?.updateState(state, chatActivity.chatThemeProvider.getColor())
                chatActivity.loadingView?.visibility =
                    if (state.isInitializing) VISIBLE else GONE
                chatActivity.binding.root.visibility =
                    if (state.isInitializing) GONE else VISIBLE
            }
        }
    }
}
