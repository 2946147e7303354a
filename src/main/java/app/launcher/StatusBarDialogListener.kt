/*
 * When the dialog appears, hides the status bar over its window and colors its message text from
 * the activity's theme.
 */
package app.launcher

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

internal class StatusBarDialogListener(
    private val dialog: AlertDialog,
    private val activity: AppListActivity,
    private val kind: Int
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        val isActive = AppListActivity.isActive
        val win = dialog.window
        // On Android 11 and later, the insets controller hides the bar and is passed on for
        // further bar setup; older versions set the fullscreen flag. The null checks skip this
        // step when the dialog has no window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = win?.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
            controller?.let { ActivityHelper.configureSystemBars(it) }
        } else {
            @Suppress("DEPRECATION")
            win?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // The standard message view exists only when the dialog has a message; otherwise the color
        // step is skipped.
        dialog.findViewById<TextView>(android.R.id.message)
            ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
    }
}
