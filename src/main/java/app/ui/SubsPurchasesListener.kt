package app.ui

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlin.jvm.internal.Ref

/**
 * The listener of the "subs" purchase query that BillingPurchaseListener starts after the in-app
 * query.
 */
class SubsPurchasesListener : PurchasesResponseListener {
    val owner: Any?
    val firstArg: Any?
    val secondArg: Any?

    /**
     * The activity goes in secondArg and hasInApp in firstArg. onQueryPurchasesResponse casts them
     * back in that order, so the two must stay matched.
     */
    constructor(inAppQuerySuccess: Ref.BooleanRef, activity: MainActivity, hasInApp: Ref.BooleanRef) : super() {
        this.owner = inAppQuerySuccess
        this.secondArg = activity
        this.firstArg = hasInApp
    }

    override fun onQueryPurchasesResponse(subsResult: BillingResult, subPurchases: List<Purchase>) {
        val inAppQuerySuccess = owner as Ref.BooleanRef
        val activity = secondArg as MainActivity
        val hasInApp = firstArg as Ref.BooleanRef

        // A response code of 0 counts as a successful subscription query. Any other code leaves
        // purchaseNotFound true.
        val subsQuerySuccess = (subsResult.responseCode == 0)
        var purchaseNotFound = true

        if (subsQuerySuccess && subPurchases.isNotEmpty()) {
            for (purchase in subPurchases) {
                activity.handlePurchase(purchase)
            }
            if (subPurchases.any { purchase -> purchase.purchaseState == 1 }) {
                purchaseNotFound = false
            }
        }

        // Premium is only recomputed when both queries succeeded. Otherwise the current status is
        // kept, so an offline or store error never downgrades the user.
        if (inAppQuerySuccess.element && subsQuerySuccess) {
            val prefs = activity.getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE)
            val keys = listOf("support_symbolic", "support_slight", "support", "nokia", "light_phone", "lifetime_access", "launcher")
            // A true flag under any of these keys keeps premium even when no live purchase was
            // returned.
            val hasSavedPremium = keys.any { prefs.getBoolean(it, false) }

            if (hasSavedPremium) {
                activity.applySavedPremium()
            }

            // Premium if the in-app query found one, any subscription purchase has purchaseState 1,
            // or a saved flag is set.
            activity.updatePremiumStatus(hasInApp.element || !purchaseNotFound || hasSavedPremium)
        } else {
            Log.d("Billing", "In-app or subs query failed: offline or store error. Not reverting user to free.")
        }
    }
}
