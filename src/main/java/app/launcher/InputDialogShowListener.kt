/*
 * Once an input dialog is on screen, hides its status bar and opens the soft keyboard on its text
 * field. Both branches run the same steps and differ only in the dialog and activity types they
 * cast to, chosen by kind. The casts happen when the dialog is shown, so a mismatch surfaces then
 * and not when the listener is built.
 */
package app.launcher

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import app.tasks.ActivityHelper
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

/**
 * Kinds 0 to 2 require an appcompat AlertDialog and a SelectAppDrawerActivity. Every other kind
 * requires an AlertDialog and a MiddleMenuActivity. A mismatch throws ClassCastException.
 */
class InputDialogShowListener(private val dialog: Dialog, private val editText: EditText, private val activity: BaseThemedActivity, private val kind: Int) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        when (kind) {
            0, 1, 2 -> {
                val dialog = dialog as androidx.appcompat.app.AlertDialog
                val window = dialog.window
                val activity = (activity as SelectAppDrawerActivity)

                // On API 30 and later the window's insets controller hides the status bar and is
                // then passed to ActivityHelper.configureSystemBars; older versions use the
                // deprecated full-screen flag. A null window or controller skips this step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(android.view.WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }

                // showSoftInput acts on the focused view, so the field is focused first;
                // SHOW_IMPLICIT marks the request as one the user did not explicitly make.
                editText.requestFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
            else -> {
                // The activity is cast before the dialog, so a wrong activity type throws before
                // the dialog type is checked; this branch expects the platform AlertDialog, not
                // the appcompat one.
                val activity = (activity as MiddleMenuActivity)

                val dialog = dialog as android.app.AlertDialog
                val window = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = window?.insetsController
                    controller?.hide(android.view.WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }

                editText.requestFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
