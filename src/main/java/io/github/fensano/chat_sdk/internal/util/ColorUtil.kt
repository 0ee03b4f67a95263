/*
 * Turns a Long color value into an Int color, or a ColorStateList, by keeping its low 32 bits.
 */
package io.github.fensano.chat_sdk.internal.util

import android.content.res.ColorStateList

internal object ColorUtil {
    fun toColorStateList(color: Long): ColorStateList {
        return ColorStateList.valueOf(color.toInt())
    }
    fun toColor(color: Long): Int {
        return color.toInt()
    }
}
