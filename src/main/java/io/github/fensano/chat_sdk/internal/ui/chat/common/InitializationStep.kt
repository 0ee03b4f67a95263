/*
 * Lists the setup stages in order. Each stage pairs a string resource for its label with a fixed
 * progress fraction that rises from 0.10 to 1.00. InitializationState reads that fraction to
 * compute its percentage.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import androidx.annotation.StringRes

import io.github.fensano.chat_sdk.R

internal enum class InitializationStep(
    @param:StringRes val stringRes: Int,
    val progress: Float
) {
    INITIALIZING(R.string.rtcs_init_initializing, 0.10f),
    RESOLVING_ASSISTANT(R.string.rtcs_init_resolving_assistant, 0.20f),
    AUTHORIZING(R.string.rtcs_init_authorizing, 0.40f),
    FETCHING_WEBSOCKET_TOKEN(R.string.rtcs_init_fetching_websocket_token, 0.60f),
    CREATING_CONVERSATION(R.string.rtcs_init_creating_conversation, 0.80f),
    CONNECTING_WEBSOCKET(R.string.rtcs_init_connecting_websocket, 0.90f),
    COMPLETE(R.string.rtcs_init_complete, 1.00f)
}
