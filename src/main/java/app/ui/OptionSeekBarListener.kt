/*
 * Updates the selected-option label of a payment screen while its seek bar moves. Action 0 casts
 * the owner to PayActivity, and any other value casts it to SupportActivity. Starting a drag and
 * every progress change both set the label to the same accessing_payment text.
 */
package app.ui

import android.widget.SeekBar
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity

class OptionSeekBarListener(
    private val owner: BaseThemedActivity,
    private val action: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        when (action) {
            0 -> (owner as PayActivity).selectedOption.text = (owner as PayActivity).getString(
                R.string.accessing_payment
            )
            else -> (owner as SupportActivity).selectedOption.text =
                (owner as SupportActivity).getString(R.string.accessing_payment)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (action) {
            0 -> (owner as PayActivity).selectedOption.text = (owner as PayActivity).getString(
                R.string.accessing_payment
            )
            else -> (owner as SupportActivity).selectedOption.text =
                (owner as SupportActivity).getString(R.string.accessing_payment)
        }
    }

    /**
     * Releasing the bar does nothing, so the label keeps the text set by the last change.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
