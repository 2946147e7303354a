/*
 * Runs once an AlertDialog appears, hiding the status bar for the dialog's window and recoloring
 * its message text with the activity's font_alert theme color. It must be registered with
 * setOnShowListener before show(), because onShow is the first point where the dialog's window and
 * message view exist. Both branches of the state switch run the same steps, so every state value
 * gives the same result.
 */
package app.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity1

class DialogFullscreenListener(
    private val dialog: AlertDialog,
    private val activity: SupportActivity1,
    private val state: Int
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        when (state) {
            0 -> {
                val window = dialog.window
                // API 30 and up hide the bar through WindowInsetsController, while older releases
                // fall back to the deprecated FLAG_FULLSCREEN window flag. A null window skips
                // both paths.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // A dialog built without a message has no such TextView, so the lookup returns
                // null and the color step is skipped.
                dialog.findViewById<TextView>(android.R.id.message)?.apply {
                    setTextColor(
                        activity.resolveThemeColor(R.attr.font_alert)
                    )
                }
            }

            else -> {
                val window = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)?.apply {
                    setTextColor(
                        activity.resolveThemeColor(R.attr.font_alert)
                    )
                }
            }
        }
    }
}
