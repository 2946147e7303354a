/*
 * Requests details for the activity's supported one-time products from the billing client. The
 * answer arrives asynchronously in MultiCallback mode 2 together with the shared purchase flag.
 * billingClient must be set before run, or the !! throws.
 */
package app.ui

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlin.jvm.internal.Ref

class QueryInAppPurchasesCoroutine(


    private val activity: PayActivity,
    private val purchaseFlagRef: Ref.BooleanRef

    ) {
    fun run() {
        val skuList = ArrayList(activity.supportSkus.toList())
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(skuList)
            .build()
        activity.billingClient!!.querySkuDetailsAsync(params, MultiCallback(2, purchaseFlagRef, activity))

    }
}
