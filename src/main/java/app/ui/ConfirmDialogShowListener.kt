/*
 * Restyles an AlertDialog once it is on screen: the message text takes the activity's theme color,
 * and when holdToConfirm is set the positive button gets a HoldToConfirmTouchListener. All four
 * fields are fixed at construction, so the listener must be built with the same dialog it is then
 * attached to.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class ConfirmDialogShowListener : DialogInterface.OnShowListener {
    val dialog: AlertDialog
    val activity: PreferencesFunctionalityActivity
    val holdToConfirm: Boolean
    val holdTime: Int

    constructor(dialog: AlertDialog, activity: PreferencesFunctionalityActivity, holdToConfirm: Boolean, holdTime: Int) : super() {
        this.dialog = dialog
        this.activity = activity
        this.holdToConfirm = holdToConfirm
        this.holdTime = holdTime
    }

    override fun onShow(i: DialogInterface) {
        val a = this.activity
        val dialog = this.dialog
        // Looked up by the platform message id; when null, coloring is skipped.
        val messageView = dialog.findViewById<TextView>(android.R.id.message)

        if (messageView != null) {
            messageView.setTextColor(a.resolveThemeColor(R.attr.themeColor))
        }

        if (holdToConfirm) {
            // The positive button only confirms after being held down
            val button: View? = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            if (button != null) {
                // The message text is captured as it reads when the dialog shows, and passed on
                // with holdTime and the dialog.
                val text = messageView!!.text.toString()
                button.setOnTouchListener(HoldToConfirmTouchListener(messageView, a, text, holdTime, dialog))
            }
        }
    }
}
