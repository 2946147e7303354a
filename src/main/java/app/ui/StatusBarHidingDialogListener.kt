/*
 * After a dialog opened from the preferences screen is shown, hides the status bar over it and
 * colors its message with the theme's contrast color. Android R and later use the window's insets
 * controller, and older versions set the fullscreen window flag. All three mode branches run the
 * same steps, so the mode does not change the result.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity

class StatusBarHidingDialogListener(private val dialog: AlertDialog, private val activity: PreferencesActivity, private val mode: Int): DialogInterface.OnShowListener {

    @Override
    override fun onShow(dialogInterface: DialogInterface) {
        when (mode) {
            0 -> {
                // The window can be null, and then the safe calls skip the status-bar steps.
                val window = dialog.window
                // Enabled immersive so you can't pull down the quick settings when dialog popped up
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    // Passing FLAG_FULLSCREEN as both value and mask turns on only that flag of
                    // the dialog's window and leaves the others as they are.
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                // Looked up by the platform message id, which exists once the dialog is shown; a
                // dialog without a message yields null and is not recolored.
                val dialogText = dialog.findViewById<TextView>(android.R.id.message)
                dialogText?.setTextColor(activity.resolveThemeColor(
                    R.attr.contrastColor)) // Set the desired color

            }
            // Runs exactly the steps of mode 0.
            1 -> {
                val window = dialog.window
                // Enabled immersive so you can't pull down the quick settings when dialog popped up
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                val dialogText = dialog.findViewById<TextView>(android.R.id.message)
                dialogText?.setTextColor(activity.resolveThemeColor(
                    R.attr.contrastColor)) // Set the desired color

            }
            else -> {
                // Enabled immersive so you can't pull down the quick settings when dialog popped up
                val window = dialog.window
                // The fallback branch again repeats the same version check, status-bar handling
                // and text color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                val dialogText = dialog.findViewById<TextView>(android.R.id.message)
                dialogText?.setTextColor(activity.resolveThemeColor(
                    R.attr.contrastColor)) // Set the desired color

            }
        }

    }
}
