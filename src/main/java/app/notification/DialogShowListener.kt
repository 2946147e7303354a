package app.notification

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.widget.TextView
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import app.tasks.ActivityHelper

/**
 * Once the dialog is shown, this hides the status bar over it and colors its message with the
 * theme's primary color.
 */
class DialogShowListener(
    val dialog: AlertDialog,
    val activity: SelectNotificationFilterActivity,
    val mode: Int
) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        val configureDialogWindow: Dialog = this.dialog
        val applyThemeToDialogInternal: BaseThemedActivity = activity

        Build.VERSION.SDK_INT.let { versionCode ->
            if (versionCode >= 30) {
                configureDialogWindow.window?.insetsController.let { controller ->
                    controller?.hide(WindowInsets.Type.statusBars())
                    if (controller != null) {
                        ActivityHelper.configureSystemBars(controller)
                    }
                }
            } else {
                configureDialogWindow.window?.setFlags(1024, 1024)
            }
        }

        // The message view can be absent, in which case the color is simply not applied.
        configureDialogWindow.findViewById<TextView?>(android.R.id.message)?.setTextColor(
            applyThemeToDialogInternal.resolveThemeColor(R.attr.primaryColor)
        )
    }
}
