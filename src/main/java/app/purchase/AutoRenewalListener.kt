package app.purchase

import android.content.Context
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView

/**
 * WelcomeActivityPurchase's auto-renewal box: saves the choice (AppPrefs "AutoRenewalEnabled",
 * which the screen restores) and, while the yearly plan is chosen, shows its price as renewing
 * every year or as one year only.
 */
class AutoRenewalListener(
    private val yearlyOption: RadioButton,
    private val thenText: TextView
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        buttonView.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("AutoRenewalEnabled", isChecked)
            .apply()
        if (yearlyOption.isChecked) {
            thenText.text = if (isChecked) "then only 19.99 per year" else "then only 19.99 for one year"
        }
    }
}
