/*
 * Handles a button press on a dialog shown over WebViewActivity, chosen by mode: 0 opens
 * PurchaseOptionsActivity with a slide transition, and any other value dismisses the dialog and
 * finishes the activity.
 */
package app.webview

import android.content.DialogInterface
import android.content.Intent

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class DialogClickHandler(
    private val activity: WebViewActivity,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                dialog.dismiss()
                val purchaseIntent = Intent(activity, PurchaseOptionsActivity::class.java)
                activity.startActivity(purchaseIntent)
                dialog.dismiss()
                // Android applies an override transition only when it is called right after
                // startActivity, so this call must stay after the launch.
                activity.overridePendingTransition(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }

            else -> {
                dialog.dismiss()
                activity.finish()
            }
        }
    }
}
