/*
 * Queues the in-app details request for every supportSkus id from the IO dispatcher. execute
 * returns once the request is handed off, and the reply reaches a SupportBillingListener in mode
 * 2, which fills the payment slider.
 */
package app.menu

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartSupportBilling(
    private val activity: SupportActivity1
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            activity.billingClient!!.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(activity.supportSkus.toList())
                    .setType(BillingClient.SkuType.INAPP)
                    .build(),
                SupportBillingListener(activity, 2)
            )
        }
    }
}
