/*
 * Puts the slide-to-confirm prompt back into the payment option label.
 */
package app.ui

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity

class ResetSelectedOptionCoroutine(


    private val activity: PayActivity

) {
    fun run() {
        activity.selectedOption.text = activity.getString(R.string.slide_to_confirm)
    }
}
