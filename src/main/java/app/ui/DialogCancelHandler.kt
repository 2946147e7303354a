/*
 * Reacts to a cancelled dialog in one of two ways chosen by variant. Variant 0 hides the soft
 * keyboard of a text field. Any other variant cancels a pending SSL error and finishes a web view
 * activity. payload and target are cast to the types each branch needs, so a mismatched pairing
 * throws a ClassCastException.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.webkit.SslErrorHandler
import android.widget.EditText

import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity

internal class DialogCancelHandler(
    private val payload: Any?,
    private val target: KeyEvent.Callback,
    private val variant: Int,
) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            when (variant) {
                0 -> {
                    // Hide the keyboard of the rename field
                    val activity = payload as MiddleMenuActivity
                    val inputField = target as EditText
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(inputField.windowToken, 0)
                }
                else -> {
                    // Reject the SSL error and close the web view
                    (target as WebViewActivity).also { (payload as SslErrorHandler?)?.cancel() }.finish()
                }
            }
        }
    }
