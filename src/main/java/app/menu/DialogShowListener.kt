/*
 * Styles an AlertDialog once it is shown: it hides the status bar for the dialog's window and
 * colours the message text with the activity's menuTextColor attribute. All action values, 0, 1, 2
 * and any other, run the same steps, so the value passed in does not change the result. On API 30
 * (R) and later the window's insets controller hides the status bars and is passed to
 * ActivityHelper.configureSystemBars. Earlier versions set FLAG_FULLSCREEN instead. The message
 * TextView is looked up in onShow, when the dialog's content is in place.
 */
package app.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity

class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: SupportActivity,
    private val action: Int
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        when (action) {
            0 -> { // Hide the status bar
// If the dialog has no window, the bar handling is skipped, but the text colour below is still
// applied.
dialog.window?.let { win ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // insetsController can be null, and then the status bar is left as it is on API 30 and
        // above.
        win.insetsController?.let { controller ->
            controller.hide(WindowInsets.Type.statusBars())
            ActivityHelper.configureSystemBars(controller)
        }
    } else {
        // FLAG_FULLSCREEN is deprecated from API 30, so it is used only on older releases, with
        // the warning suppressed.
        @Suppress("DEPRECATION")
        win.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}

                // Set text color
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                    activity.resolveThemeColor(R.attr.menuTextColor)
                )
            }

            // This branch has the same steps as action 0.
            1 -> { // Hide the status bar

dialog.window?.let { win ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        win.insetsController?.let { controller ->
            controller.hide(WindowInsets.Type.statusBars())
            ActivityHelper.configureSystemBars(controller)
        }
    } else {
        @Suppress("DEPRECATION")
        win.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}

                // Set text color
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                    activity.resolveThemeColor(R.attr.menuTextColor)
                )
            }

            // This branch has the same steps as action 0, and changing one branch does not change
            // the others.
            2 -> { // Hide the status bar

dialog.window?.let { win ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        win.insetsController?.let { controller ->
            controller.hide(WindowInsets.Type.statusBars())
            ActivityHelper.configureSystemBars(controller)
        }
    } else {
        @Suppress("DEPRECATION")
        win.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}

                // Set text color
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                    activity.resolveThemeColor(R.attr.menuTextColor)
                )
            }

            else -> { // Hide the status bar

// Unlisted action values fall through to the same styling as the numbered branches.
dialog.window?.let { win ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        win.insetsController?.let { controller ->
            controller.hide(WindowInsets.Type.statusBars())
            ActivityHelper.configureSystemBars(controller)
        }
    } else {
        @Suppress("DEPRECATION")
        win.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}

                // Set text color
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(
                    activity.resolveThemeColor(R.attr.menuTextColor)
                )
            }
        }
    }
}
