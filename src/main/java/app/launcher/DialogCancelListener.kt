/*
 * When the dialog is cancelled, asks the owning SelectAppDrawerActivity to hide the soft keyboard
 * for that dialog.
 */
package app.launcher

import android.content.DialogInterface
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class DialogCancelListener(private val activity: SelectAppDrawerActivity, private val dialog: androidx.appcompat.app.AlertDialog, private val kind: Int) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        val activity = activity
        activity.hideKeyboard(dialog)
    }
}
