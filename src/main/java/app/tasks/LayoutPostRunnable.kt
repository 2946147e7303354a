package app.tasks

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R

/**
 * Posted on a support slider once it is laid out: puts one label per slider step (1 to max + 1)
 * into labelContainer, each centred under the point where the thumb stops for that step.
 * Kind 1 is PayActivity (labels in its theme colour), kind 2 SupportActivity (menu text colour).
 */
class LayoutPostRunnable(
    private val activity: BaseThemedActivity,
    private val seekBar: SeekBar,
    private val labelContainer: RelativeLayout,
    private val kind: Int
) : Runnable {
    override fun run() {
        val steps = seekBar.max
        val color = activity.resolveThemeColor(
            when (kind) {
                1 -> R.attr.themeColor
                else -> R.attr.menuTextColor
            }
        )

        // Both views are measured now; work in screen coordinates so their parents do not matter.
        val barOnScreen = IntArray(2)
        val containerOnScreen = IntArray(2)
        seekBar.getLocationOnScreen(barOnScreen)
        labelContainer.getLocationOnScreen(containerOnScreen)
        val trackStart = barOnScreen[0] + seekBar.paddingLeft - containerOnScreen[0]
        val trackWidth = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight

        labelContainer.removeAllViews()
        for (step in 0..steps) {
            val label = TextView(activity)
            label.text = (step + 1).toString()
            label.setTextColor(color)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            label.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            val stepX = trackStart + if (steps > 0) trackWidth * step / steps else 0
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Centred under the step, but kept inside the container.
            params.leftMargin = (stepX - label.measuredWidth / 2)
                .coerceAtMost(labelContainer.width - label.measuredWidth)
                .coerceAtLeast(0)
            labelContainer.addView(label, params)
        }
    }
}
