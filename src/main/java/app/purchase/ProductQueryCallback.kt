package app.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Hands one SKU query's answer to ProductQueryLauncher: kind 0 is the subscriptions query, 1 the
 * one-time products. The deferred is completed on every answer, with the list on OK and null on an
 * error, so the launcher's await never hangs.
 */
class ProductQueryCallback(
    private val deferred: CompletableDeferred<List<SkuDetails>?>,
    private val activity: PurchaseOptionsActivity,
    private val kind: Int
) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            deferred.complete(skuDetailsList)
        } else {
            val type = if (kind == 0) "subs" else "inapp"
            Log.d(
                "PurchaseFlow",
                "${activity.localClassName}: $type query failed (${billingResult.responseCode}) ${billingResult.debugMessage}"
            )
            deferred.complete(null)
        }
    }
}
