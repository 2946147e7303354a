/*
 * Styles an AlertDialog once it is on screen: it hides the status bar and tints the message text
 * with the activity's accentedTextColor theme attribute. It is set as the dialog's show listener
 * and works on the stored dialog reference.
 */
package app.notification

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import app.tasks.ActivityHelper

// OnShowListener for AlertDialog instances; every mode gets the same full-screen styling
internal class NotificationDialogShowListener( val dialog: AlertDialog, val activity: NotificationFilterActivity, val mode: Int) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        val window = dialog.window
        // From Android 11 (API 30) the window's insets controller hides the status bar; older
        // versions set the full-screen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var controller: WindowInsetsController? = null
            if (window != null) {
                controller = window.insetsController
            }
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars())
            }
            if (controller != null) {
                ActivityHelper.configureSystemBars(controller)
            }
        } else {
            if (window != null) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }
        // The message view is looked up inside the dialog once it is showing. If it is not found,
        // the null-safe call skips the recolouring.
        val dialogMessage = dialog.findViewById<TextView>(android.R.id.message)
        dialogMessage?.setTextColor(activity.resolveThemeColor(R.attr.accentedTextColor))
    }
}
