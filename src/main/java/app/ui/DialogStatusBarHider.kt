/*
 * Runs when an AlertDialog in SecondMiddleMenuActivity is shown: it hides the status bar for the
 * dialog's own window and colours the dialog's message text with the activity's MenuTextColor.
 * Every mode runs the same steps. The listener must be set before the dialog is shown, because the
 * window and message view it changes only exist once the dialog has been created.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity

/**
 * Holds the dialog itself rather than relying on the DialogInterface passed to onShow, because the
 * window and findViewById calls below need the AlertDialog type.
 */
class DialogStatusBarHider(
    private val dialog: AlertDialog,
    private val activity: SecondMiddleMenuActivity,
    private val mode: Int
) : DialogInterface.OnShowListener {
    /**
     * The dialog window is separate from the activity's, so hiding the status bar on the activity
     * does not carry over to the dialog; it has to be done here.
     */
    override fun onShow(di: DialogInterface) {
        when (mode) {
            0 -> {
                val window = dialog.window
                // From API 30 the WindowInsetsController hides the bars; older releases fall back
                // to the deprecated FLAG_FULLSCREEN window flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The safe calls make every step a no-op if the dialog has no window.
                    val controller = window?.insetsController
                    controller?.hide(android.view.WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                // android.R.id.message is the TextView that AlertDialog fills from setMessage; it
                // is null for a dialog without a message, and the safe call then skips the
                // colouring.
                val textView = dialog.findViewById<TextView>(android.R.id.message)
                textView?.setTextColor(activity.resolveThemeColor(R.attr.MenuTextColor))
            }
            1 -> {
                val window = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(android.view.WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                val textView = dialog.findViewById<TextView>(android.R.id.message)
                textView?.setTextColor(activity.resolveThemeColor(R.attr.MenuTextColor))
            }
            else -> {
                val window = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(android.view.WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                val textView = dialog.findViewById<TextView>(android.R.id.message)
                textView?.setTextColor(activity.resolveThemeColor(R.attr.MenuTextColor))
            }
        }
    }
}
