/*
 * Asks the billing client for in-app details of every id in the activity's supportSkus and hands
 * the asynchronous reply to a MultiCallback built with code 5 and the shared result flag.
 */
package app.menu

import app.ui.MultiCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.other.SupportActivity
import kotlin.jvm.internal.Ref

class InAppSkuQuery(
    private val activity: SupportActivity,
    private val resultRef: Ref.BooleanRef
) {
    fun execute() {
        // Throws if billingClient is still null, so the client must exist before execute is
        // called.
        activity.billingClient!!.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(activity.supportSkus.toList())
                .setType(BillingClient.SkuType.INAPP)
                .build()
            ,
            MultiCallback(
                5,
                resultRef,
                activity
            )
        )
    }
}
