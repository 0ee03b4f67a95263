/*
 * Shows a full-screen loading view for chat initialization: a progress bar, a percentage and a
 * label for the current step, all centred on the window background colour from the given
 * ChatColors. The step label is resolved through a context derived from conversationLanguageCode
 * rather than the plain composition context. Both that context and the label are cached with
 * remember and rebuilt only when their keys change. The bar reads initializationState.progress
 * while the number reads progressPercent, so the two agree only if InitializationState keeps them
 * in step.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.fensano.chat_sdk.internal.ui.chat.common.InitializationState
import io.github.fensano.chat_sdk.internal.ui.chat.common.InitializationStep
import io.github.fensano.chat_sdk.internal.util.withUiLocaleForConversationLanguage
import io.github.fensano.chat_sdk.shared.model.ChatColors
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

/**
 * Keeps no progress state of its own, so the caller must pass a new InitializationState to move
 * the bar, percentage or label.
 */
@Composable
internal fun LoadingScreen(
    initializationState: InitializationState,
    chatColors: ChatColors,
    conversationLanguageCode: String? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on both the context and the language code, so a new composition context or a change of
    // conversation language rebuilds the strings context; a null code is still passed through to
    // the helper.
    val stringsContext = remember(context, conversationLanguageCode) {
        context.withUiLocaleForConversationLanguage(conversationLanguageCode)
    }
    // Keying on currentStep means the string is looked up once per step, not on every
    // recomposition caused by progress updates within the same step.
    val stepLabel = remember(initializationState.currentStep, stringsContext) {
        stringsContext.getString(initializationState.currentStep.stringRes)
    }
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(
                    color =
                        Color(
                            color = chatColors.windowBackground,
                        ),
                ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 32.dp,
                    ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Bar and track both use titleColor, with the track at 20% alpha, so the unfilled part
            // stays visible without needing a separate theme colour.
            LinearProgressIndicator(
                progress = {
                    initializationState.progress
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(
                            height = 8.dp,
                        ),
                color =
                    Color(
                        color = chatColors.titleColor,
                    ),
                trackColor =
                    Color(
                        color = chatColors.titleColor,
                    ).copy(
                        alpha = 0.2f,
                    ),
            )
            Spacer(
                modifier =
                    Modifier.height(
                        height = 16.dp,
                    ),
            )
            // The number comes from progressPercent as given, with a percent sign appended, so 40
            // is shown as "40%"; it is not computed from the bar's progress value.
            Text(
                text = "${initializationState.progressPercent}%",
                color =
                    Color(
                        color = chatColors.titleColor,
                    ),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(
                modifier =
                    Modifier.height(
                        height = 8.dp,
                    ),
            )
            Text(
                text = stepLabel,
                color =
                    Color(
                        color = chatColors.titleColor,
                    ),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Preview(
    showBackground = true,
)
@Composable
private fun LoadingScreenPreview() {
    // The preview uses the AUTHORIZING step's own progress value so the bar, percentage and label
    // all describe one step, and it passes a null language code.
    LoadingScreen(
        initializationState =
            InitializationState(
                progress = InitializationStep.AUTHORIZING.progress,
                currentStep = InitializationStep.AUTHORIZING,
            ),
        chatColors = ChatThemeProvider.lightChatColors,
        conversationLanguageCode = null,
    )
}
