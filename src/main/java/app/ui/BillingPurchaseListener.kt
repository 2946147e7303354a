package app.ui

import android.widget.Toast
import com.android.billingclient.api.Purchase
import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlin.jvm.internal.Ref

/**
 * a handles the first purchase query result and then starts a "subs" query. b handles purchase
 * results reported later.
 */
class BillingPurchaseListener(val activity: MainActivity) :
    P1.h, P1.i_2 {
    override fun a(
        inAppResult: P1.g_2,
        inAppPurchases: List<Purchase?>
    ) {
        activity.apply {
            val responseCode = Ref.BooleanRef()
            val subsOk =
                inAppResult.a == 0
            responseCode.element = subsOk

            val hasPaid = Ref.BooleanRef()

            if (subsOk && inAppPurchases.isNotEmpty()) {
                inAppPurchases.forEach { p ->
                    activity.handlePurchase(p!!)
                }
                // Purchase state 1 means the purchase is completed
                hasPaid.element = inAppPurchases.any {
                    it?.a() == 1
                }
            }

            // The "subs" query runs whatever the first result was. Both flags are passed in Ref
            // holders, so DatabaseTask reads their current values.
            activity.billingClient.d(
                "subs",
                DatabaseTask(responseCode, activity, hasPaid)
            )
        }
    }

    override fun b(
        billingResult: P1.g_2,
        inAppPurchases: List<Purchase?>?
    ) {
        activity.apply {
            val inAppOk =
                billingResult.a == 0
            if (inAppOk && !inAppPurchases.isNullOrEmpty()) {
                inAppPurchases.forEach { p ->
                    activity.handlePurchase(p!!)
                }
            } else {
                // A successful result with a null or empty list also shows this toast, with the
                // text of billingResult.b.
                Toast.makeText(
                    activity,
                    billingResult.b.toString(),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
