/*
 * Gives a Compose effect a disposal result whose dispose call releases nothing.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
