package app.ui

import android.widget.Toast
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlin.jvm.internal.Ref

/**
 * onQueryPurchasesResponse handles the first purchase query result and then starts a "subs" query.
 * onPurchasesUpdated handles purchase results reported later.
 */
class BillingPurchaseListener(val activity: MainActivity) :
    PurchasesResponseListener, PurchasesUpdatedListener {
    override fun onQueryPurchasesResponse(
        inAppResult: BillingResult,
        inAppPurchases: List<Purchase?>
    ) {
        activity.apply {
            val responseCode = Ref.BooleanRef()
            val subsOk =
                inAppResult.responseCode == 0
            responseCode.element = subsOk

            val hasPaid = Ref.BooleanRef()

            if (subsOk && inAppPurchases.isNotEmpty()) {
                inAppPurchases.forEach { p ->
                    activity.handlePurchase(p!!)
                }
                // Purchase state 1 means the purchase is completed
                hasPaid.element = inAppPurchases.any {
                    it?.purchaseState == 1
                }
            }

            // The "subs" query runs whatever the first result was. Both flags are passed in Ref
            // holders, so SubsPurchasesListener reads their current values.
            activity.billingClient.queryPurchasesAsync(
                "subs",
                SubsPurchasesListener(responseCode, activity, hasPaid)
            )
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        inAppPurchases: List<Purchase?>?
    ) {
        activity.apply {
            val inAppOk =
                billingResult.responseCode == 0
            if (inAppOk && !inAppPurchases.isNullOrEmpty()) {
                inAppPurchases.forEach { p ->
                    activity.handlePurchase(p!!)
                }
            } else {
                // A successful result with a null or empty list also shows this toast, with the
                // text of billingResult.debugMessage.
                Toast.makeText(
                    activity,
                    billingResult.debugMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
