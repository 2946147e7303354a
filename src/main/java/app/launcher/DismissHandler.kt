package app.launcher

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import androidx.appcompat.app.AlertDialog

/**
 * The type decides the casts: 0 to 2 need a SelectAppDrawerActivity host and an AlertDialog
 * payload, any other value a MiddleMenuActivity host and an EditText payload, otherwise dismissing
 * throws ClassCastException.
 */
class DismissHandler(private val host: BaseThemedActivity, private val payload: KeyEvent.Callback,
                     private val type: Int) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface) {
        when (type) {
            0, 1, 2 -> (host as SelectAppDrawerActivity).hideKeyboard(payload as AlertDialog)
            else -> {
                val context = host as MiddleMenuActivity
                val view: View = payload as EditText
                val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}
