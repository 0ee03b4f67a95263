/*
 * Puts a window's soft input mode back to the value saved at construction once Compose disposes
 * the effect.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

private class SoftInputModeRestorer(
    private val window: Window,
    private val previousSoftInputMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        window.setSoftInputMode(previousSoftInputMode)
    }
}
