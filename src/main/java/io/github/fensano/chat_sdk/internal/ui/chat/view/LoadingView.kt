/*
 * Shows initialization progress as a centered vertical stack, all built in code: a horizontal
 * progress bar, a bold percentage and a step label. The init block creates the three views and
 * adds them in that order. updateState copies an InitializationState into them and applies the
 * given colors. Until updateState is first called, both text views are empty.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.github.fensano.chat_sdk.internal.ui.chat.common.InitializationState
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.shared.model.ChatColors

internal class LoadingView(context: Context) : LinearLayout(context) {

    private val progressBar: ProgressBar
    private val progressText: TextView
    private val stepText: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Padding is set in raw pixels rather than dp.
        setPadding(32, 32, 32, 32)

        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar height is a quarter of the platform app icon size, a dimension that scales
            // with screen density.
            layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(android.R.dimen.app_icon_size) / 4)
        }
        addView(progressBar)

        progressText = TextView(context).apply {
            layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = resources.getDimensionPixelSize(android.R.dimen.app_icon_size) / 2
                }
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
        }
        addView(progressText)

        stepText = TextView(context).apply {
            layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = resources.getDimensionPixelSize(android.R.dimen.app_icon_size) / 4
                }
            textSize = 16f
        }
        addView(stepText)
    }

    fun updateState(state: InitializationState, chatColors: ChatColors) {
        // state.progress is scaled by 100 against the bar's default maximum of 100. For example,
        // 0.42 gives 42, and 0.999 truncates to 99.
        progressBar.progress = (state.progress * 100).toInt()
        // The label shows state.progressPercent, not the bar value computed above.
        progressText.text = "${state.progressPercent}%"
        progressText.setTextColor(ColorUtil.toColor(chatColors.titleColor))
        stepText.text =
            context.getString(state.currentStep.stringRes)
        stepText.setTextColor(ColorUtil.toColor(chatColors.titleColor))
        // The background color is reapplied on every update rather than set once in init.
        setBackgroundColor(ColorUtil.toColor(chatColors.windowBackground))
    }
}
