package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.ui.MiddleMenuDialogStatusBarHider
import com.belvirio.dumbphonelauncher.R

/**
 * Asks before clearing one slot of MiddleMenuActivity. The arguments name the slot ("appKey") and
 * its label entry ("appNameKey"); confirming clears the slot the way a vanished app does.
 */
class ClearAppDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as MiddleMenuActivity
        val appKey = requireArguments().getString("appKey") ?: ""
        val appNameKey = requireArguments().getString("appNameKey") ?: "$appKey-name"
        val appName = activity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
            .getString(appNameKey, "") ?: ""
        // A hidden slot has no name to show, so the question names no app.
        val message = if (appName.isBlank() || appName == "NO_ICON") {
            getString(R.string.clear_slot_message)
        } else {
            getString(R.string.clear_app_message, appName)
        }
        val dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(getString(R.string.remove)) { _, _ -> activity.resetApp(appKey) }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, activity, 0))
        return dialog
    }
}
