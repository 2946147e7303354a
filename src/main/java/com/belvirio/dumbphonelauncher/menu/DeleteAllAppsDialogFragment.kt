/*
 * Shows a confirmation dialog for MiddleMenuActivity. Its positive button calls resetApp once for
 * each slot key, fourteen calls in all, and Cancel only closes the dialog.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.ui.MiddleMenuDialogStatusBarHider
import com.belvirio.dumbphonelauncher.R

/**
 * Asks before clearing every slot of MiddleMenuActivity ("selected_app_-1" to "selected_app_12").
 */
class DeleteAllAppsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Hosting this fragment elsewhere throws ClassCastException.
        val activity = requireActivity() as MiddleMenuActivity
        val dialog = AlertDialog.Builder(activity)
            .setMessage(getString(R.string.delete_all_apps_message))
            .setPositiveButton(getString(R.string.delete_all)) { _, _ ->
                (-1..12).forEach { activity.resetApp("selected_app_$it") }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        // Variant 0 hides the status bar and recolours the message once the dialog is shown.
        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, activity, 0))
        return dialog
    }
}
