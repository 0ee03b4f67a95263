package io.github.fensano.chat_sdk.internal.util

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Extension functions for View animations
 */
object ViewAnimator {
    
    /**
     * Start a pulse animation (scale in/out)
     */
    fun View.startPulseAnimation() {
        ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.4f).apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                // Only scaleX is animated, so scaleY copies each frame to keep the scaling even.
                scaleY = value
            }
            // The animator is kept in the view tag, replacing any existing tag, so the stop
            // functions can find and cancel it; a stop before the posted start clears the tag, and
            // the start is skipped.
            tag = this
            post { if (tag === this) start() }
        }
    }
    
    /**
     * Stop pulse animation
     */
    fun View.stopPulseAnimation() {
        (tag as? ObjectAnimator)?.cancel()
        // Cancelling leaves the view at its last frame, so the scale is reset here.
        scaleX = 1f
        scaleY = 1f
        tag = null
    }
    
    /**
     * Start a rotation animation
     */
    fun View.startRotateAnimation() {
        ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
            tag = this
        }
    }
    
    /**
     * Stop rotation animation
     */
    fun View.stopRotateAnimation() {
        (tag as? ObjectAnimator)?.cancel()
        rotation = 0f
        tag = null
    }
}
