/*
 * Handles a dialog button press over SelectAppDrawerActivity, with kind choosing the action. Kind
 * 2 closes the dialog and opens PurchaseOptionsActivity with a slide-in transition. Any other kind
 * hides the keyboard for the dialog and closes it.
 */
package app.launcher

import android.content.DialogInterface
import android.content.Intent
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class ActivityClickListener(
    private val activity: SelectAppDrawerActivity,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            2 -> {
                activity.run {
                    dialog.dismiss()
                    startActivity(
                        Intent(
                            this,
                            PurchaseOptionsActivity::class.java
                        )
                    )
                    dialog.dismiss()
                    // This runs right after startActivity, so the new screen enters with
                    // slide_in_right while the current one stays put under the stable animation.
                    overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.stable
                    )
                }
            }
            else -> activity.run {
                hideKeyboard(dialog)
                dialog.dismiss()
            }
        }
    }
}
