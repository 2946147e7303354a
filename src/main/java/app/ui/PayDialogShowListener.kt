/*
 * When a PayActivity dialog shows, hides the status bar and colors the dialog's message text with
 * the activity's themeColor attribute. On API 30 and later the window's insets controller hides
 * the status bar and is handed to ActivityHelper.configureSystemBars; older versions set
 * FLAG_FULLSCREEN on the window instead. All four mode branches run the same steps, so mode does
 * not change the result.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity

/** Hides the status bar and tints the message of a PayActivity dialog when it shows. */
class PayDialogShowListener(
    val dialog: AlertDialog,
    val activity: PayActivity,
    val mode: Int,
) : android.content.DialogInterface.OnShowListener {
    /**
     * Runs when the dialog is shown; the dialogInterface argument is ignored in favour of the
     * dialog field.
     */
    override fun onShow(dialogInterface: android.content.DialogInterface?) {
        val dialog = dialog
        val activity = activity
        when (mode) {
0 -> {
    val w = dialog.window
    // WindowInsetsController is only available from API 30, so earlier versions fall back to the
    // deprecated fullscreen flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A null window leaves the controller null, and both following calls are then skipped.
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    // A dialog without a message view returns null here and keeps its default text color.
    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
}
// Modes 1, 2 and any other value repeat mode 0 step for step.
1 -> {
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
}
2 -> {
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
}
else -> {
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
}
}

    }
}
