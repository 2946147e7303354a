/*
 * Turns a tap on a purchase-screen button into the action picked by the code given at
 * construction. The three buying codes start a purchase only once skuDetailsList is non-null, so
 * taps made before the product query fills it do nothing.
 */
package app.purchase

import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.welcome.NoThankYouActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

// purchase: 0 monthly, 1 yearly, 2 lifetime, 3 "no thank you", anything else the upgrade dialog
class PurchaseClickListener(private val activity: PurchaseOptionsActivity, private val purchase: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (purchase) {
            0 -> {
                if (activity.skuDetailsList != null) { // Ensure skuDetailsList is not null
                    activity.purchaseProduct("monthly_subscription")
                }
            }
            1 -> {
                if (activity.skuDetailsList != null) {
                    activity.purchaseProduct("yearly_subscription")
                }
            }
            2 -> {
                if (activity.skuDetailsList != null) {
                    activity.purchaseProduct("lifetime_access")
                }
            }
            // Opens NoThankYouActivity without finishing this screen, so Back returns here.
            3 -> {
                activity.startActivity(Intent(activity, NoThankYouActivity::class.java))
            }
            else -> {
                activity.showUpgradeDialog()
            }
        }
    }
}
