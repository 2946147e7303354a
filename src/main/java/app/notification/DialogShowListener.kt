/*
 * When a dialog appears, hides the status bar over it and colors its message text with the
 * activity's primary theme color.
 */
package app.notification

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import app.tasks.ActivityHelper

class DialogShowListener(
    val dialog: AlertDialog,
    val activity: SelectNotificationFilterActivity,
    val mode: Int
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        // On API 30 and above the window's insets controller hides the status bar; older versions
        // fall back to the fullscreen window flag.
        Build.VERSION.SDK_INT.let { versionCode ->
            if (versionCode >= 30) {
                dialog.window?.insetsController.let { controller ->
                    controller?.hide(WindowInsets.Type.statusBars())
                    // A null window gives a null controller, in which case neither the hide nor
                    // the bar configuration happens.
                    if (controller != null) {
                        ActivityHelper.configureSystemBars(controller)
                    }
                }
            } else {
                dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        // Looks up the platform message view; if the dialog has none, nothing is recolored.
        dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(
            activity.resolveThemeColor(R.attr.primaryColor)
        )
    }
}
