/*
 * Holds a composable sample that draws "blurred text" with GlassText in black, using a haze state
 * remembered across recompositions.
 */
package io.github.fensano.chat_sdk.internal.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.rememberHazeState

object GlassTextPreviews {
    internal val blurredTextSample: @Composable () -> Unit = {
        val hazeState = rememberHazeState()

        GlassText(
            text = "blurred text",
            hazeState = hazeState,
            color = Color.Black
        )
    }
}
