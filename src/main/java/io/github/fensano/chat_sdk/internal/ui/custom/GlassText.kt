/*
 * Draws text on a rounded panel that blurs the content behind it through the Haze library, with a
 * 60% white fill and a matching 1 dp border. The blur only has something to sample when the passed
 * HazeState is also attached to a source elsewhere in the layout.
 */
package io.github.fensano.chat_sdk.internal.ui.custom

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/**
 * The blurRadius float becomes a dp value for the blur. The default maxLines of Int.MAX_VALUE
 * leaves the line count unlimited.
 */
@Composable
fun GlassText(
    text: String,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
    blurRadius: Float = 20f,
    color: Color = Color.White,
    style: TextStyle = TextStyle(fontSize = 12.sp),
    maxLines: Int = Int.MAX_VALUE
) {
    // Clipping comes before hazeEffect so the blur and fill stay inside the 18 dp rounded shape.
    // The border is drawn last, on that same shape, so it sits over the blurred edge.
    Box(
        modifier = modifier
            .wrapContentSize()
            .clip(shape = RoundedCornerShape(18.dp))
            .hazeEffect(
                state = hazeState,
                style = HazeStyle(
                    blurRadius = blurRadius.dp,
                    backgroundColor = Color.White.copy(alpha = 0.6f),
                    tint = null
                )
            )
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.6f),
                shape = RoundedCornerShape(18.dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The padding keeps the text 14 dp and 12 dp inside the border on each side.
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            text = text,
            style = style,
            color = color,
            maxLines = maxLines,
        )
    }
}

@Preview
@Composable
private fun Preview() {
    MaterialTheme {
    }
}
