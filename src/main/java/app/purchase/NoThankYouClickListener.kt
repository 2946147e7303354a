/*
 * Sends the user from the no-thank-you screen to the next activity chosen by the screen code given
 * at construction. Only the purchase-options branch adds an intent extra and finishes the current
 * activity; the other two branches leave this activity on the back stack, so Back returns to it.
 */
package app.purchase

import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.welcome.NoThankYouActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

// screen: 0 opens the usage-stats screen, 1 the main menu, anything else the purchase options
class NoThankYouClickListener(private val activity: NoThankYouActivity, private val screen: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (screen) {
            0 -> {
                val intent = Intent(activity, UsageStatsActivity::class.java)
                activity.startActivity(intent)
            }
            1 -> {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                // Replaces the default transition with a fade, right after the new activity is
                // started.
                activity.overridePendingTransition(
                    R.anim.fade_in, R.anim.fade_out
                )
            }
            else -> {
                val intent =
                    Intent(activity, PurchaseOptionsActivity::class.java)
                // Puts SHOW_UPGRADE_DIALOG as false on the intent for the purchase options
                // activity to read.
                intent.putExtra(
                    "SHOW_UPGRADE_DIALOG",
                    false
                )
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.fade_in, R.anim.fade_out
                )
                // Closes this screen after starting the next one, so Back from purchase options
                // does not come here.
                activity.finish()
            }
        }
    }
}
