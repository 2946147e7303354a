/*
 * Shows the product chosen with a SeekBar as a two-line label, name over price, on one of three
 * payment screens picked by kind: 0 is PayActivity, 1 is SupportActivity, and any other value is
 * SupportActivity1. The seek position is used as an index into skus. The shared selected flag
 * decides whether a product label or the choose_amount prompt is displayed. Starting a drag always
 * shows the prompt, and both progress changes and the end of a drag rebuild the label from the
 * current position.
 */
package app.ui

import android.widget.SeekBar
import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import kotlin.jvm.internal.Ref

/**
 * selected is read but never written here, so whoever holds the same BooleanRef controls whether
 * labels appear. skus needs an entry for every position the SeekBar can reach, or skus[progress]
 * throws IndexOutOfBoundsException.
 */
internal class SkuSeekBarListener(
    private val selected: Ref.BooleanRef,
    private val activity: BaseThemedActivity,
    private val skus: List<SkuDetails>,
    private val kind: Int
) : SeekBar.OnSeekBarChangeListener {

    /**
     * This also runs for programmatic progress changes, because fromUser is not checked.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {
                if (!selected.element) {
                    (activity as PayActivity).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                // Example: with three products and the bar at 1, the label uses skus[1]. Its title
                // goes through stripParentheticals and its price through stripCentsSuffix, and the
                // two are joined by a newline.
                val s = skus[progress]
                val name = (activity as PayActivity).stripParentheticals(s.title)
                val label = "$name\n${activity.stripCentsSuffix(s.price)}"
                activity.selectedOption.text = label
            }
            1 -> {
                if (!selected.element) {
                    (activity as SupportActivity).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                // The support screens use removeParentheses and removeTrailingZeros in place of
                // the PayActivity helpers.
                val s = skus[progress]
                val name = (activity as SupportActivity).removeParentheses(s.title)
                val label = "$name\n${activity.removeTrailingZeros(s.price)}"
                activity.selectedOption.text = label
            }
            else -> {
                if (!selected.element) {
                    (activity as SupportActivity1).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                val s = skus[progress]
                val name = (activity as SupportActivity1).removeParentheses(s.title)
                val label = "$name\n${activity.removeTrailingZeros(s.price)}"
                activity.selectedOption.text = label
            }
        }
    }

    /**
     * Both branches of each case set the same text, so the prompt replaces any label as soon as a
     * drag starts, whatever the flag holds.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        when (kind) {
            0 -> if (!selected.element) {
                (activity as PayActivity).selectedOption.text = activity.getString(R.string.choose_amount)
            } else {
                (activity as PayActivity).selectedOption.text = activity.getString(R.string.choose_amount)
            }
            1 -> if (!selected.element) {
                (activity as SupportActivity).selectedOption.text = activity.getString(R.string.choose_amount)
            } else {
                (activity as SupportActivity).selectedOption.text = activity.getString(R.string.choose_amount)
            }
            else -> if (!selected.element) {
                (activity as SupportActivity1).selectedOption.text = activity.getString(R.string.choose_amount)
            } else {
                (activity as SupportActivity1).selectedOption.text = activity.getString(R.string.choose_amount)
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        when (kind) {
            0 -> {
                if (!selected.element) {
                    (activity as PayActivity).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                // This callback has no progress argument, so the position is read from the SeekBar
                // itself. It rebuilds the same label as onProgressChanged, which puts the final
                // position back on screen after release.
                val s = skus[seekBar.progress]
                val name = (activity as PayActivity).stripParentheticals(s.title)
                val label = "$name\n${activity.stripCentsSuffix(s.price)}"
                activity.selectedOption.text = label
            }
            1 -> {
                if (!selected.element) {
                    (activity as SupportActivity).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                val s = skus[seekBar.progress]
                val name = (activity as SupportActivity).removeParentheses(s.title)
                val label = "$name\n${activity.removeTrailingZeros(s.price)}"
                activity.selectedOption.text = label
            }
            else -> {
                // else covers every kind other than 0 and 1, and it shows the prompt here as well
                // when nothing is selected.
                if (!selected.element) {
                    (activity as SupportActivity1).selectedOption.text = activity.getString(R.string.choose_amount)
                    return
                }
                val s = skus[seekBar.progress]
                val name = (activity as SupportActivity1).removeParentheses(s.title)
                val label = "$name\n${activity.removeTrailingZeros(s.price)}"
                activity.selectedOption.text = label
            }
        }
    }
}
