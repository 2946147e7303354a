package app.purchase

import app.callbacks.CallbackDelegate
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class PurchaseStatusCoroutine(private val activity: PurchaseOptionsActivity) {
    fun run() {
        activity.billingClient.startConnection(
            CallbackDelegate(
                7,
                activity
            )
        )
    }
}
