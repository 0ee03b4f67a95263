/*
 * Draws a scrolling bar graph of recent loudness values. Each addAmplitude call multiplies the
 * value by ten, appends it to a list capped at fifty entries and asks for a redraw. onDraw lays
 * the bars out left to right in arrival order, so once the list is full the newest bar sits at the
 * right. Each bar is tinted by blending the start and end colors according to its slot.
 */
package io.github.fensano.chat_sdk.internal.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

internal class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * These are declared before paint, so getEndColor already has a value when paint is built.
     */
    private var startColor: Int = Color.BLUE  // Default start color
    private var endColor: Int = Color.MAGENTA  // Default end color

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getEndColor() // Set bar color
        style = Paint.Style.FILL
    }

    private var amplitudes = mutableListOf<Float>()
    private val maxAmplitudes = 50

    fun getStartColor(): Int = startColor
    fun setStartColor(color: Int) {
        startColor = color
    }

    fun getEndColor(): Int = endColor
    fun setEndColor(color: Int) {
        endColor = color
    }

    fun addAmplitude(rms: Float) {
        val scaledRms = rms * 10 // Make RMS more visible
        // Dropping the oldest value before adding keeps at most fifty, which shifts every bar one
        // slot to the left.
        if (amplitudes.size >= maxAmplitudes) {
            amplitudes.removeAt(0) // Keep size fixed
        }
        amplitudes.add(scaledRms)
        invalidate() // Redraw
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (amplitudes.isEmpty()) return

        val width = width.toFloat()
        val height = height.toFloat()
        // Slot width comes from the cap, not from how many values exist: a 500 px wide view gives
        // 10 px slots, each holding a 6 px bar with 5 px corner radii.
        val barWidth = width / maxAmplitudes

        amplitudes.forEachIndexed { index, amplitude ->
            val barHeight = min(amplitude, height) * 1.5f // Scale shape
            // Centers the bar vertically: with a height of 100 and a scaled amplitude of 40,
            // barHeight is 60 and the bar spans 20 to 80.
            val centerY = (height - barHeight) / 2

            // Calculate gradient color for each bar
            val fraction = index / maxAmplitudes.toFloat()
            paint.color = blendColors(startColor, endColor, fraction)

            canvas.drawRoundRect(
                index * barWidth, centerY, // X and Y start
                index * barWidth + (barWidth * 0.6f), centerY + barHeight, // X and Y end
                barWidth / 2, barWidth / 2, // Rounded corners
                paint
            )
        }
    }

    fun clearAmplitudes() {
        amplitudes.clear()
        invalidate()
    }

    // Helper function to blend two colors based on fraction (0 to 1)
    private fun blendColors(startColor: Int, endColor: Int, fraction: Float): Int {
        val r = Color.red(startColor) + ((Color.red(endColor) - Color.red(startColor)) * fraction).toInt()
        val g = Color.green(startColor) + ((Color.green(endColor) - Color.green(startColor)) * fraction).toInt()
        val b = Color.blue(startColor) + ((Color.blue(endColor) - Color.blue(startColor)) * fraction).toInt()
        return Color.rgb(r, g, b)
    }
}
