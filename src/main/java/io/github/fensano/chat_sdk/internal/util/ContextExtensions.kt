/*
 * Searches up the chain of wrapped contexts and returns the first ComponentActivity it meets. The
 * search ends at the first context that is not a ContextWrapper, such as an application context,
 * and returns null there.
 */
package io.github.fensano.chat_sdk.internal.util

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/**
 * Walks [Context] wrappers until a [ComponentActivity] is found.
 */
internal fun Context.findComponentActivity(): ComponentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
