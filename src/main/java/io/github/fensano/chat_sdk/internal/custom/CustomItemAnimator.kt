/*
 * Keeps DefaultItemAnimator's add, remove and move animations but declines every change animation,
 * so a RecyclerView item whose content is updated is redrawn in place instead of cross-fading.
 */
package io.github.fensano.chat_sdk.internal.custom

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

internal class CustomItemAnimator : DefaultItemAnimator() {
    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        preLayoutInfo: ItemHolderInfo,
        postLayoutInfo: ItemHolderInfo
    ): Boolean {
        return false // false will disable change animations
    }
}
