package io.github.fensano.chat_sdk.internal.ui.chat.common

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Exception handler for the view model's coroutines that prints the exception.
 */
internal class ChatViewModelCoroutineExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Only prints the exception, so a failed coroutine does not crash the app.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        println(exception.toString())
    }
}
