package app.purchase

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import app.tasks.ActivityHelper
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class FullScreenDialogListener(private val dialog: AlertDialog, private val activity: PurchaseOptionsActivity, private val screen: Int) :
    DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        when (screen) {
            0 -> {
                // This hides the status bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = dialog.window?.insetsController

                    // Hide the status bar.
                    controller?.hide(WindowInsets.Type.statusBars())

                    controller?.let {
                        ActivityHelper.configureSystemBars(it)
                    }
                } else {
                    // For older versions, you can use the deprecated methods
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                // Set the text color of the dialog message
                val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
                messageTextView?.setTextColor(activity.resolveThemeColor(R.attr.primary_text_color_default))
            }

            else -> {
                // This hides the status bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = dialog.window?.insetsController

                    // Hide the status bar.
                    controller?.hide(WindowInsets.Type.statusBars())

                    controller?.let {
                        ActivityHelper.configureSystemBars(it)
                    }
                } else {
                    // For older versions, you can use the deprecated methods
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }

                // Set the text color of the dialog message
                val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
                messageTextView?.setTextColor(activity.resolveThemeColor(R.attr.primary_text_color_default))
            }
        }
    }
}
