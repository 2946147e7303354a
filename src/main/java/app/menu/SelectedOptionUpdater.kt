/*
 * Replaces the selected option's text with the no_connection string; like any view change, it must
 * run on the UI thread.
 */
package app.menu

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity

class SelectedOptionUpdater(
    private val activity: SupportActivity
) {
    fun execute() {
        activity.selectedOption.text = activity.getString(R.string.no_connection)
    }
}
