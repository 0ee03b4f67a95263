/*
 * Holds ready-made composable lambdas that draw recording-control widgets and two full chat
 * screens from fixed sample inputs. Each property is a `@Composable () -> Unit` value on one
 * internal object, so building the object only stores the lambdas, and nothing is drawn until a
 * caller invokes one inside its own composition. The widget samples sit on the same light
 * background colour and fix flags such as pressed, processing or locked, so each state shows in a
 * single render. The two screen samples pass constant data to GastroChatRoot, with one remembered
 * text state wired through onMessageTextChanged while every other callback does nothing.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.internal.model.ChatMessage
import io.github.fensano.chat_sdk.internal.model.MessageRole
import io.github.fensano.chat_sdk.internal.ui.chat.common.TranscribeUiState
import io.github.fensano.chat_sdk.shared.model.DrawableRes
import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

// Shared composable content used by the GastroChatUi previews.
internal object GastroChatUiPreviews {
    /**
     * Draws a 22dp QR scanner icon with a fixed tint; contentDescription is null, so accessibility
     * services treat it as decoration.
     */
    internal val qrScanIcon: @Composable () -> Unit =
        {
          Icon(
              imageVector = Icons.Rounded.QrCodeScanner,
              contentDescription = null,
              modifier = Modifier.size(22.dp),
              tint = Color(color = 0xFF4F5BFF),
          )
        }

    /**
     * Fills the space it is given and centres the pill inside 20dp padding, so the pill stays at
     * its own fixed size rather than stretching. It passes isLocked false together with
     * lockProgress 1f and risePx 0f. The height comes from InputBarLockHintHeight, the same
     * constant the input bar code refers to.
     */
    internal val recordingLockPill: @Composable () -> Unit =
        {
          Box(
              modifier =
                  Modifier.fillMaxSize()
                      .background(color = Color(color = 0xFFE4EBF1))
                      .padding(20.dp),
              contentAlignment = Alignment.Center,
          ) {
            RecordingLockPill(
                isLocked = false,
                lockProgress = 1f,
                risePx = 0f,
                modifier =
                    Modifier.size(
                        width = 52.dp,
                        height = InputBarLockHintHeight,
                    ),
            )
          }
        }

    /**
     * Lays out four trailing-button variants side by side, 12dp apart. Each button varies primary,
     * isPressed, isProcessing, holdProgress or size, so their differences can be compared in one
     * view. Every call builds its own labels through previewStrings().
     */
    internal val recordingTrailingButtons: @Composable () -> Unit =
        {
          Row(
              modifier = Modifier.background(color = Color(color = 0xFFE4EBF1)).padding(16.dp),
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.CenterVertically,
          ) {
            // Resting secondary button: not pressed, not processing, holdProgress 1f, 48dp.
            RecordingTrailingButton(
                primary = false,
                isPressed = false,
                isProcessing = false,
                showCornerCue = true,
                labels = previewStrings(),
                holdProgress = 1f,
                modifier = Modifier.size(48.dp),
            )
            // Pressed and processing at 54dp. Its holdProgress of 1.08f is the only value here
            // above 1f, so this variant also shows how the button renders a value past that point.
            RecordingTrailingButton(
                primary = false,
                isPressed = true,
                isProcessing = true,
                showCornerCue = true,
                labels = previewStrings(),
                holdProgress = 1.08f,
                modifier = Modifier.size(54.dp),
            )
            // Pressed at 54dp like the one before, but with isProcessing false and holdProgress
            // 1f, so the pair shows the processing state against the plain pressed state.
            RecordingTrailingButton(
                primary = false,
                isPressed = true,
                isProcessing = false,
                showCornerCue = true,
                labels = previewStrings(),
                holdProgress = 1f,
                modifier = Modifier.size(54.dp),
            )
            // Primary variant, otherwise matching the first button (not pressed, 48dp,
            // holdProgress 1f), so the first and last show only the primary difference.
            RecordingTrailingButton(
                primary = true,
                isPressed = false,
                isProcessing = false,
                showCornerCue = true,
                labels = previewStrings(),
                holdProgress = 1f,
                modifier = Modifier.size(48.dp),
            )
          }
        }

    /**
     * Shows the microphone in its recording state at 28dp, padded by 20dp on the shared
     * background.
     */
    internal val pulsingRecordingMic: @Composable () -> Unit =
        {
          Box(
              modifier = Modifier.background(color = Color(color = 0xFFE4EBF1)).padding(20.dp),
              contentAlignment = Alignment.Center,
          ) { PulsingRecordingMic(isRecording = true, modifier = Modifier.size(28.dp)) }
        }

    /**
     * widthIn(min = 180.dp) gives the waveform at least 180dp of width even when its content would
     * measure narrower, so the bars have room to spread.
     */
    internal val animatedRecordingWaveform: @Composable () -> Unit =
        {
          Box(
              modifier = Modifier.background(color = Color(color = 0xFFE4EBF1)).padding(20.dp),
              contentAlignment = Alignment.Center,
          ) {
            AnimatedRecordingWaveform(
                isRecording = true,
                modifier = Modifier.widthIn(min = 180.dp),
            )
          }
        }

    /**
     * The Box fills the available size and defaults its children to TopStart, but the row
     * overrides this with align(CenterStart), which centres it vertically. The row takes the full
     * width at 72dp high. slideXPx -24f with slideProgress 0.25f shows the row partly dragged
     * toward cancel, and cancelHoldProgress 0f shows no cancel hold under way.
     */
    internal val recordingSlideToCancelRow: @Composable () -> Unit =
        {
          Box(
              modifier = Modifier.fillMaxSize().background(color = Color(color = 0xFFE4EBF1)),
              contentAlignment = Alignment.TopStart,
          ) {
            RecordingSlideToCancelRow(
                duration = "0:02",
                visible = true,
                slideXPx = -24f,
                slideProgress = 0.25f,
                cancelHoldProgress = 0f,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth().height(72.dp),
            )
          }
        }

    /**
     * lockedRecordingContent is declared below this property. It is read inside the lambda body, at
     * composition time, after the object has finished initializing. Moving the read outside the
     * lambda would run it during initialization, while that property is still null.
     */
    internal val lockedRecordingBar: @Composable () -> Unit =
        {
          Surface(
              modifier = Modifier.fillMaxWidth().height(InputBarLockedRecordingHeight),
              shape = RoundedCornerShape(2.dp),
              color = Color(color = 0xFFE4EBF1),
              border = BorderStroke(1.dp, Color.White.copy(alpha = 0.72f)),
              content = lockedRecordingContent,
          )
        }

    /**
     * Shows locked-recording content at "0:08" with isProcessing true, and onStop does nothing.
     * fillMaxSize lets it take up the whole Surface that lockedRecordingBar passes it into.
     */
    internal val lockedRecordingContent: @Composable () -> Unit =
        {
          RecordingLockedContent(
              duration = "0:08",
              isProcessing = true,
              labels = previewStrings(),
              onStop = {},
              modifier = Modifier.fillMaxSize(),
          )
        }

    /**
     * Shows the screen before a conversation starts: no messages, no restaurant options, not
     * connected, and no assistant metadata, so name and image URLs are null. The text is kept in
     * remember, so typing returns through onMessageTextChanged into messageText and the field
     * updates. Only botHeroImage is set in DrawableRes. onStartNewConversation is null here, while
     * the other sample passes a no-op.
     */
    internal val emptyChat: @Composable () -> Unit =
        {
          var text by remember { mutableStateOf("") }
          val messages: List<ChatMessage> = emptyList()
          val recommendations: List<RestaurantRedirectOption> = emptyList()
          val transcribeUiState = TranscribeUiState()
          val chatColors = ChatThemeProvider.lightChatColors
          val labels = previewStrings()
          val drawableRes = DrawableRes(
              botHeroImage = R.drawable.rtcs_preview_hero,
          )
          val listState = rememberLazyListState()
          GastroChatRoot(
              messages = messages,
              restaurantOptions = recommendations,
              transcribeUiState = transcribeUiState,
              chatColors = chatColors,
              localization = labels,
              assistantMetadataResolved = false,
              assistantName = null,
              assistantHeroImageUrl = null,
              assistantBackgroundImageUrl = null,
              drawableRes = drawableRes,
              listState = listState,
              messageText = text,
              conversationStarted = false,
              conversationOverlayVisible = false,
              inputFocusRequestKey = 0,
              recordingButtonState = RecordingButtonState.IDLE,
              onRecordingStateChanged = {},
              onMessageTextChanged = { text = it },
              onStartConversation = {},
              onShowOverlay = {},
              connected = false,
              conversationEndedDueInactivity = false,
              isSpeechMuted = true,
              onMessageTypingFinished = {},
              onSendMessage = {},
              sendMessageCallback = {},
              onPlaySound = {},
              onStartRecording = {},
              onStopRecording = {},
              onCancelRecording = {},
              onShortPress = {},
              onRestaurantSelected = {},
              onStartNewConversation = null,
              onHideConversationOverlay = {},
              conversationLanguageCode = null,
              languageFlags = emptyMap(),
              onQrScanClick = {},
              onLanguageClick = {},
              modifier = Modifier,
              onRequestMicPermission = {},
              micPermissionGranted = true,
              onSpeechMuted = {},
          )
        }

    /**
     * Shows a started, connected conversation with the overlay visible. It holds one assistant
     * message carrying recommendation labels and one user reply, and only the conversation
     * background image is set. Text input is wired the same way as in emptyChat, and the remaining
     * callbacks do nothing.
     */
    internal val chatWithRecommendations: @Composable () -> Unit =
        {
          var text by remember { mutableStateOf("") }
          val messages: List<ChatMessage> = listOf(
              ChatMessage(
                  id = "1",
                  content = "Predlažem Toster bar i Blues burger.",
                  senderId = "b",
                  messageRole = MessageRole.ASSISTANT,
                  recommendationLabels = listOf(
                      "TOSTER Food Co.",
                      "BLUES BURGER",
                      "SIZZLE",
                  ),
              ),
              ChatMessage(
                  id = "2",
                  content = "Pizza i pasta, molim.",
                  senderId = "u",
                  messageRole = MessageRole.USER,
              ),
          )
          val recommendations = messages.first().recommendationLabels.map {
              // Builds the option list from the first message's labels, keeping their order. For
              // example, "TOSTER Food Co.", "BLUES BURGER" and "SIZZLE" become three
              // RestaurantRedirectOption entries in that order. first() finds the assistant
              // message because it is listed first in the list built just above.
              RestaurantRedirectOption(it)
          }
          val transcribeUiState = TranscribeUiState()
          val chatColors = ChatThemeProvider.lightChatColors
          val labels = previewStrings()
          val drawableRes = DrawableRes(
              conversationBackgroundImage = R.drawable.rtcs_preview_conversation_background,
          )
          val listState = rememberLazyListState()
          GastroChatRoot(
              messages = messages,
              restaurantOptions = recommendations,
              transcribeUiState = transcribeUiState,
              chatColors = chatColors,
              localization = labels,
              assistantMetadataResolved = false,
              assistantName = null,
              assistantHeroImageUrl = null,
              assistantBackgroundImageUrl = null,
              drawableRes = drawableRes,
              listState = listState,
              messageText = text,
              conversationStarted = true,
              conversationOverlayVisible = true,
              inputFocusRequestKey = 0,
              recordingButtonState = RecordingButtonState.IDLE,
              onRecordingStateChanged = {},
              onMessageTextChanged = { text = it },
              onStartConversation = {},
              onShowOverlay = {},
              connected = true,
              conversationEndedDueInactivity = false,
              isSpeechMuted = true,
              onMessageTypingFinished = {},
              onSendMessage = {},
              sendMessageCallback = {},
              onPlaySound = {},
              onStartRecording = {},
              onStopRecording = {},
              onCancelRecording = {},
              onShortPress = {},
              onRestaurantSelected = {},
              onStartNewConversation = {},
              onHideConversationOverlay = {},
              conversationLanguageCode = null,
              languageFlags = emptyMap(),
              onQrScanClick = {},
              onLanguageClick = {},
              modifier = Modifier,
              onRequestMicPermission = {},
              micPermissionGranted = true,
              onSpeechMuted = {},
          )
        }
}
