/*
 * Checks a hold-to-confirm press when run. For kind 0 it saves count as the hold time and closes
 * the dialog once 20000 ms have passed since the listener's lastTouchTime; every other kind does
 * nothing.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class HoldConfirmedRunnable : Runnable {
    val kind: Int
    /**
     * For kind 0, owner must be a HoldToConfirmTouchListener, target a
     * PreferencesFunctionalityActivity and extra an AlertDialog; any other type throws
     * ClassCastException.
     */
    val owner: Any?
    val target: Any?
    val count: Int
    val extra: Any?

    constructor(owner: Any?, target: Any?, count: Int, extra: Any?, kind: Int) : super() {
        this.kind = kind
        this.owner = owner
        this.target = target
        this.count = count
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                val listener = owner as HoldToConfirmTouchListener
                val a = target as PreferencesFunctionalityActivity
                val dialog: Dialog = extra as AlertDialog
                // With lastTouchTime 1000 and now 20999, the gap is 19999 ms and nothing happens;
                // at 21000 it saves and dismisses.
                val i = this.count

                // Only acts once the button has been held for the full time
                if (System.currentTimeMillis() - listener.lastTouchTime >= 20000L) {
                    // The hold time is saved before the dialog closes.
                    a.saveHoldTime(i)
                    dialog.dismiss()
                }
            }
        }
    }
}
