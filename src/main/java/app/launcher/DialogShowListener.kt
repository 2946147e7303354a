/*
 * Adjusts an alert dialog once it is shown. Its status bar is hidden, and its message text takes
 * the theme's primary text colour, resolved through the activity.
 */
package app.launcher

import app.tasks.ActivityHelper
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: SelectAppDrawerActivity,
    private val kind: Int,
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        activity.run {
            // Keep the status bar hidden while the dialog is shown
            val window = dialog.window
            // API 30 and newer hide the status bar through the window's insets controller and pass
            // that controller to ActivityHelper.configureSystemBars. Older versions set
            // FLAG_FULLSCREEN on the dialog window instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window?.insetsController
                controller?.hide(WindowInsets.Type.statusBars())
                if (controller != null) {
                    ActivityHelper.configureSystemBars(controller)
                }
            } else {
                window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }

            // This is done on show, once the dialog's views exist. A dialog without a message view
            // yields null, and the recolouring is skipped.
            val alertBox = dialog.findViewById<TextView>(android.R.id.message)
            alertBox?.setTextColor(resolveThemeColor(R.attr.textColorPrimary))
        }
    }
}
