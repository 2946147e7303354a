/*
 * Asks the billing client for details of every support SKU as in-app products, and BillingListener
 * with action 2 handles the answer by filling the payment slider.
 */
package app.menu

import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.other.SupportActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Queries the details of all support SKUs on the IO dispatcher
suspend fun loadPrices(activity: SupportActivity) {
    withContext(Dispatchers.IO) {
        val skuType = "inapp"
        val skuList = activity.supportSkus.toList()
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build()
        // The query is asynchronous, so withContext returns before any price has arrived.
        activity.billingClient!!.querySkuDetailsAsync(params, BillingListener(activity, 2))
    }
}
