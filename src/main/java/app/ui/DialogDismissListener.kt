/*
 * Runs when a dialog closes. Kind 0 clears MainActivity's themeApplied flag and then calls
 * applyThemeIfChanged. Any other kind shows a follow-up message dialog on
 * PreferencesFunctionalityActivity.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class DialogDismissListener(val owner: BaseThemedActivity,
                            val kind: Int) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        when (kind) {
            0 -> {
                (owner as MainActivity).apply {
                    // themeApplied is set to false before applyThemeIfChanged runs, in this order.
                    themeApplied = false
                    applyThemeIfChanged()
                }
            }

            else -> {
                val activity = owner as PreferencesFunctionalityActivity
                // Closing the first dialog opens a follow-up message dialog, styled on show by
                // FullScreenDialogListener kind 13.
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.accountability_counter_followup))
                    .setCancelable(true)
                val dialog = builder.create()
                dialog.setOnShowListener(
                    FullScreenDialogListener(dialog, activity, 13)
                )
                dialog.show()
            }
        }
    }
}
