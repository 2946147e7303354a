/*
 * Requests in-app product details for the ids in PayActivity.supportSkus on the IO dispatcher.
 * Results arrive later through PayBillingListener kind 2, not as a return value of load.
 */
package app.ui

import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SkuLoadCoroutine(
    private val activity: PayActivity
) {
    suspend fun load() {
        withContext(Dispatchers.IO) {
            val list = ArrayList(activity.supportSkus.toList())
            val i = SkuDetailsParams.newBuilder().apply {
                this.setType("inapp")
                this.setSkusList(list)
            }
            // billingClient must be set before load runs, otherwise !! throws
            // NullPointerException.
            activity.billingClient!!.querySkuDetailsAsync(i.build(), PayBillingListener(activity, 2))
        }
    }
}
