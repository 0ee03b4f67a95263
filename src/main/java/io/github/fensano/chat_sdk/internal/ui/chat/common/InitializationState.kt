/*
 * Holds the progress of chat setup. The defaults match the INITIALIZING step, and progressPercent
 * truncates, so 0.40f gives 40.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.common

internal data class InitializationState(
    val isInitializing: Boolean = true,
    val progress: Float = InitializationStep.INITIALIZING.progress,
    val currentStep: InitializationStep = InitializationStep.INITIALIZING,
    val error: Throwable? = null
) {
    val progressPercent: Int
        get() = (progress * 100).toInt()
}
