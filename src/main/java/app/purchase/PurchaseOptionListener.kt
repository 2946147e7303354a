package app.purchase

import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R

/**
 * WelcomeActivityPurchase's plan choice: the one-time plan hides the auto-renewal box and shows
 * its once-only price; the yearly plan shows the box and the yearly price as the box reads.
 */
class PurchaseOptionListener(
    private val autoRenewalCheckBox: CheckBox,
    private val thenText: TextView
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.oneTimeOption) {
            autoRenewalCheckBox.visibility = View.GONE
            thenText.text = "then only 24.99 once"
        } else if (checkedId == R.id.yearlyOption) {
            autoRenewalCheckBox.visibility = View.VISIBLE
            thenText.text = if (autoRenewalCheckBox.isChecked) "then only 19.99 per year" else
                "then only 19.99 for one year"
        }
    }
}
