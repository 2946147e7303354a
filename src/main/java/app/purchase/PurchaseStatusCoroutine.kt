/*
 * Starts the connection of the activity's billing client, with a BillingSetupListener built with
 * the number 7 and the activity handling the setup result.
 */
package app.purchase

import app.callbacks.BillingSetupListener
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class PurchaseStatusCoroutine(private val activity: PurchaseOptionsActivity) {
    fun run() {
        activity.billingClient.startConnection(
            BillingSetupListener(
                7,
                activity
            )
        )
    }
}
