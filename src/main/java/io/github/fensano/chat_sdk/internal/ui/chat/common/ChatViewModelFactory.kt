/*
 * Builds ChatViewModel instances for the lifecycle library. Instead of passing constructor
 * arguments, it serializes the optional chat app and the endpoints to JSON strings and stores them
 * in the SavedStateHandle the view model receives.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints

import kotlinx.serialization.json.Json

internal class ChatViewModelFactory(
    private val chatApp: ChatApp?,
    private val endpoints: Endpoints,
) : ViewModelProvider.Factory {

    /**
     * Lenient parsing that skips unknown keys; with explicitNulls off, null properties are left
     * out of the encoded JSON.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            val savedStateHandle: SavedStateHandle = extras.createSavedStateHandle()
            // When chatApp is null, the "chatApp" key is never written.
            chatApp?.let {
                savedStateHandle["chatApp"] = json.encodeToString(ChatApp.serializer(), it)
            }
            savedStateHandle["endpoints"] = json.encodeToString(Endpoints.serializer(), endpoints)
            @Suppress("UNCHECKED_CAST")
            return ChatViewModel(savedStateHandle) as T
        }
        // Any class that ChatViewModel cannot be assigned to fails here.
        throw IllegalArgumentException("Unknown model class ${modelClass.name}")
    }
}
