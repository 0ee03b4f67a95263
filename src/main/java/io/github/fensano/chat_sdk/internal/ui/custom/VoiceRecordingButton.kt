/*
 * Turns a press-and-hold on an image button into voice-recording events for a single
 * RecordingListener. A touch down enlarges the button and schedules a runnable. If the finger is
 * still down after the hold delay, recording starts and a pulse animation begins. Lifting the
 * finger ends the recording, or reports it as too short if it never started. Leaving the button's
 * bounds or a cancelled gesture resets everything through fullyCancel. The flags isPressing and
 * isRecordingActive carry the state between these touch phases.
 */
package io.github.fensano.chat_sdk.internal.ui.custom

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageButton

@SuppressLint("ClickableViewAccessibility")
internal class VoiceRecordingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private val TAG = this::class.java.simpleName

    // Listener
    var recordingListener: RecordingListener? = null

    // Pritisak
    private var isPressing = false
    private var isRecordingActive = false

    private val MIN_HOLD_TIME_MS = 500L
    private val PULSE_DURATION_MS = 600L
    private val MAX_SCALE = 2.0f

    private val MIN_ALPHA = 0.4f

    /**
     * The animator is built during construction, so MIN_HOLD_TIME_MS, PULSE_DURATION_MS and
     * MAX_SCALE must stay declared above this line. Moved below it, they would still hold zero
     * when createPulseAnimator runs.
     */
    private val pulseAnimatorSet: AnimatorSet = createPulseAnimator()

    // Pokreće snimanje tek nakon držanja
    private val startRecordingRunnable = Runnable {
        // isPressing is checked again here because an up, move-out or cancel may already have
        // ended the press before the delay ran out.
        if (isPressing) {
            isRecordingActive = true
            recordingListener?.onRecordStarted()
            startPulseAnimation()
        }
    }

    // --- Scale Animacije ---
    private var pressScaleAnimator: ObjectAnimator? = null
    private var releaseScaleAnimator: ObjectAnimator? = null
    private fun scaleToPressed(v: View) {
        releaseScaleAnimator?.cancel()
        // Only the target value is given, so the animation starts from the current scaleX. The
        // update listener copies each value into scaleY, so both axes grow to 1.9 together.
        pressScaleAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1.9f).apply {
            duration = 100
            addUpdateListener { animation -> v.scaleY = animation.animatedValue as Float }
            start()
        }
    }
    private fun scaleToNormal(v: View) {
        pressScaleAnimator?.cancel()
        // Starts from the scale the view has now, so a release during the press animation shrinks
        // smoothly from that point.
        releaseScaleAnimator = ObjectAnimator.ofFloat(v, "scaleX", v.scaleX, 1f).apply {
            duration = 100
            addUpdateListener { animation -> v.scaleY = animation.animatedValue as Float }
            start()
        }
    }

    /**
     * Potpuno prekida i resetuje stanje u UI-ju i pozivaju listener.
     */
     fun fullyCancel() {
        // 1. Zaustavi sve animacije dodira/skaliranja
        pressScaleAnimator?.cancel()
        releaseScaleAnimator?.cancel()
        scaleX = 1f
        scaleY = 1f

        // 2. Ako je snimanje počelo, OBAVEŠTI LISTENER-A DA ZAUSTAVI
        if (isRecordingActive) {
            recordingListener?.onRecordStopped()
            stopPulseAnimation()
        }

        // 3. Očisti sve pending runnable-e i postavljanje stanja
        removeCallbacks(startRecordingRunnable)
        // Clearing isPressing here means a later ACTION_UP in the same gesture reports neither
        // onRecordStopped nor onRecordTooShort.
        isRecordingActive = false
        isPressing = false
    }


    private fun createPulseAnimator(): AnimatorSet {
        val scaleXHolder = PropertyValuesHolder.ofFloat(SCALE_X, MAX_SCALE)
        val scaleYHolder = PropertyValuesHolder.ofFloat(SCALE_Y, MAX_SCALE)
        val pulseOut = ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder, scaleYHolder).apply {
            // Each half takes 300 ms. Reversing forever makes a 600 ms grow-and-shrink cycle
            // between the current scale and 2.0.
            duration = PULSE_DURATION_MS / 2
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
        return AnimatorSet().apply {
            play(pulseOut)
            interpolator = LinearInterpolator()
        }
    }

    private fun startPulseAnimation() { pulseAnimatorSet.start() }
    private fun stopPulseAnimation() {
        pulseAnimatorSet.cancel()
        scaleX = 1f; scaleY = 1f; alpha = 1f
    }

    /**
     * Outside listeners are ignored, so init installs the internal listener through super.
     */
    override fun setOnTouchListener(l: OnTouchListener?) {
        // Zabrana postavljanja spoljašnjeg listenera
    }

    // --- Custom OnTouchListener ---

    private val touchListener = OnTouchListener { view, event ->

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                Log.d(TAG, "ACTION_DOWN")
                // Početak pritiska
                isPressing = true
                scaleToPressed(view)

                // Zakaži pokretanje snimanja nakon MIN_HOLD_TIME_MS
                postDelayed(startRecordingRunnable, MIN_HOLD_TIME_MS)
                return@OnTouchListener true
            }

            MotionEvent.ACTION_MOVE -> {
                // Event coordinates are relative to the view, so anything outside 0..width by
                // 0..height means the finger has left the button.
                val inRange = event.x in 0f..view.width.toFloat() && event.y in 0f..view.height.toFloat()

                if (!inRange) {
                    Log.d(TAG, "ACTION_MOVE")

                    fullyCancel()
                }

                return@OnTouchListener true
            }

            MotionEvent.ACTION_UP -> {
                Log.d(TAG, "ACTION_UP")
                // Ukloni pending delay
                removeCallbacks(startRecordingRunnable)
                scaleToNormal(view)

                // Recording already started: report onRecordStopped. Only pressed, before the 500
                // ms delay ran out: report onRecordTooShort. Neither flag set, for example after
                // fullyCancel: report nothing.
                if (isRecordingActive) {
                    // ZAVRŠETAK NORMALNOG SNIMANJA
                    isRecordingActive = false
                    recordingListener?.onRecordStopped()
                    stopPulseAnimation()
                } else if (isPressing) {
                    // Ako je pritisak počeo ali snimanje nije, tretiraj kao prekratko.
                    recordingListener?.onRecordTooShort()
                }

                isPressing = false
                return@OnTouchListener true
            }

            MotionEvent.ACTION_CANCEL -> {
                Log.d(TAG, "ACTION_CANCEL")
                fullyCancel()
                return@OnTouchListener true
            }
            else -> return@OnTouchListener false
        }
    }

    /**
     * The init block runs after touchListener is initialized, because that property is declared
     * above it.
     */
    init {
        // Postavi custom listener u konstruktoru
        super.setOnTouchListener(touchListener)
        isClickable = true
        isFocusable = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite pulse and drops a pending start once the view leaves the window.
        pulseAnimatorSet.cancel()
        // Čišćenje zaostalih callbacks-a
        removeCallbacks(startRecordingRunnable)
    }
}
