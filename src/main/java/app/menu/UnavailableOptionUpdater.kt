/*
 * Sets the support screen's selected-option label to the protectit_protected string; nothing else
 * changes.
 */
package app.menu

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity1

class UnavailableOptionUpdater(private val activity: SupportActivity1) {

    fun update() {
        activity.selectedOption.text = activity.getString(R.string.protectit_protected)
    }
}
