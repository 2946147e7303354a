/*
 * Handles billing callbacks for PayActivity. In mode 1 a sku details response launches the
 * purchase flow for the first sku, or restores the option labels and controls with a toast. In
 * other modes the sorted list goes to paySetup, or a failing result goes to
 * billingResultCoroutine, both on the main dispatcher. A purchase update requests acknowledgement
 * of each unacknowledged purchase, or reports the failure through showBillingError.
 */
package app.ui

import android.widget.Toast
import app.sort.SortComparator
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Billing callbacks for PayActivity; mode picks which sku details handler runs. */
class PayBillingListener(val activity: PayActivity, val mode: Int) : SkuDetailsResponseListener, PurchasesUpdatedListener {
    /**
     * Mode 1 starts the purchase flow for the first returned sku. Any other mode passes either the
     * sorted list to paySetup or the failing result to billingResultCoroutine.
     */
    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        elementsSkuDetailsList: MutableList<SkuDetails>?,
    ) {
        val h = activity

  when (mode) {
1 -> {
    val list = elementsSkuDetailsList
    // An OK code with a null or empty list also takes the restore branch, since there is no sku to
    // buy.
    if (billingResult.responseCode == BillingResponseCode.OK && !list.isNullOrEmpty()) {
        val bp = BillingFlowParams.newBuilder()
            .setSkuDetails(list[0] as SkuDetails)
            .build()

        // This throws if billingClient is null, and the BillingResult returned by
        // launchBillingFlow is not checked.
        h.billingClient!!.launchBillingFlow(h, bp)
    } else {
        // Restore the option labels and re-enable the controls
        val options = h.supportSkus
        // Each label becomes its 1-based index, so three options end up as "1", "2", "3".
        for (i in options.indices) options[i] = (i + 1).toString()

        // The slider progress indexes the labels, so it must stay within the array.
        h.selectedOption.text = options[h.paymentSlider.progress]
        h.paymentSlider.isEnabled = true
        h.backButton.isEnabled = true
        h.selectedOption.isEnabled = true
        Toast.makeText(h, "Failed to initiate purchase", Toast.LENGTH_SHORT).show()
    }
}
else -> {
    // An OK code with an empty list still reaches paySetup with an empty list; only a null list or
    // a non-OK code goes to billingResultCoroutine.
    if (billingResult.responseCode==BillingResponseCode.OK && elementsSkuDetailsList != null) {
        val sortedList = elementsSkuDetailsList.sortedWith(SortComparator(7))

        // A new scope on the main dispatcher runs paySetup on the main thread rather than inside
        // this callback.
        CoroutineScope(Dispatchers.Main).launch {
            paySetup(h, sortedList)
        }
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            billingResultCoroutine(h, billingResult)
        }
    }
}
}

    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        elementsPurchases: MutableList<Purchase>?,
    ) {
        val activity = activity

        // An OK code with a null list counts as a failure, while an OK code with an empty list
        // does nothing.
        if (billingResult.responseCode == BillingResponseCode.OK && elementsPurchases != null) {
            for (purchase in elementsPurchases) {
                if (purchase.isAcknowledged) {
                    continue
                }
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // One request is sent per unacknowledged purchase, and its outcome goes to
                // MultiCallback with that purchase and mode 1.
                activity.billingClient!!.acknowledgePurchase(acknowledgeParams, MultiCallback(activity, purchase, 1))
            }
        } else {
            activity.showBillingError(billingResult)
        }
    }
}
