package io.github.fensano.chat_sdk.internal.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.rememberHazeState

object ComposableSingletons_GlassTextKt {
    /**
     * Shows a fixed sample GlassText. rememberHazeState keeps one state across recompositions.
     */
    internal val lambda: @Composable () -> Unit = {
        val hazeState = rememberHazeState()

        GlassText(
            text = "blurred text",
            hazeState = hazeState,
            color = Color.Black
        )
    }
}
