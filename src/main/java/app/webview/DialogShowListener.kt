/*
 * Styles an AlertDialog shown over WebViewActivity once it appears, by hiding the status bar on
 * the dialog's own window and recolouring its message text to the activity's theme text colour.
 * The work runs in onShow because the dialog's window decorations and message TextView are only in
 * place after show. Whatever the mode value, both branches take the same steps.
 */
package app.webview

import app.tasks.ActivityHelper

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.network.WebViewActivity

class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: WebViewActivity,
    private val mode: Int
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        when (mode) {
            0 -> {
                val window = dialog.window
                // On API 30 and above, the status bar is hidden through the window's insets
                // controller, which is then passed to ActivityHelper.configureSystemBars. Older
                // versions fall back to FLAG_FULLSCREEN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window?.let {
                        val insetsController = it.insetsController
                        insetsController?.hide(WindowInsets.Type.statusBars())
                        insetsController?.let { controller -> ActivityHelper.configureSystemBars(controller) }
                    }
                } else {
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                // The lookup result is nullable, so a dialog without that view keeps its default
                // text colour.
                val messageView = dialog.findViewById<TextView>(android.R.id.message)
                messageView?.setTextColor(activity.resolveThemeColor(R.attr.athemeTextColor))
            }

            else -> {
                val window = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window?.let {
                        val insetsController = it.insetsController
                        insetsController?.hide(WindowInsets.Type.statusBars())
                        insetsController?.let { controller -> ActivityHelper.configureSystemBars(controller) }
                    }
                } else {
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                val messageView = dialog.findViewById<TextView>(android.R.id.message)
                messageView?.setTextColor(activity.resolveThemeColor(R.attr.athemeTextColor))
            }
        }
    }
}
