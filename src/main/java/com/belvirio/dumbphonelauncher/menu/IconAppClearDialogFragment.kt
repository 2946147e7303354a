package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.ui.AppLongPressListener
import app.ui.MiddleMenuDialogStatusBarHider
import com.belvirio.dumbphonelauncher.R

/**
 * A slot icon's long press in MiddleMenuActivity: the slot's options. "Change app" takes the
 * slot's change path (locked slots, the hold-to-change wait, then the picker), "Remove" asks
 * before clearing the slot named by the "appKey"/"appNameKey" arguments, and slot 0 also offers
 * its app-timer duration.
 */
class IconAppClearDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as MiddleMenuActivity
        val args = requireArguments()
        val appKey = args.getString("appKey") ?: ""
        val appName = activity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
            .getString(args.getString("appNameKey") ?: "$appKey-name", "") ?: ""
        val change = getString(R.string.slot_option_change)
        val remove = getString(R.string.slot_option_remove)
        val timer = getString(R.string.app_timer_duration_title)
        val options = if (appKey == "selected_app_0") arrayOf(change, remove, timer) else arrayOf(change, remove)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (appName == "NO_ICON") "" else appName)
            .setItems(options) { _, which ->
                when (options[which]) {
                    change -> {
                        // "selected_app_-1" is the slot whose views carry no number ("icon").
                        val iconName = if (appKey == "selected_app_-1") "icon" else appKey.replace("selected_app_", "icon_")
                        val icon = activity.findViewById<ImageView>(
                            activity.resources.getIdentifier(iconName, "id", activity.packageName)
                        )
                        AppLongPressListener(activity, appKey, icon, 1).onLongClick(icon)
                    }
                    remove -> ClearAppDialogFragment().apply { arguments = Bundle(args) }
                        .show(activity.supportFragmentManager, "appRemovalDialog")
                    else -> AppTimerDurationDialogFragment().show(activity.supportFragmentManager, "durationDialog")
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, activity, 0))
        return dialog
    }
}
