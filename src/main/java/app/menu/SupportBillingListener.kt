/*
 * Handles billing replies for the support screen. In mode 1, the details reply starts the purchase
 * flow for the first returned item; on failure it turns the screen's controls back on and shows a
 * toast. In any other mode, it loads the sorted items into the payment slider, attaches a
 * SkuSeekBarListener, and starts a purchase query that shares one boolean holder with that
 * listener. Purchase updates acknowledge each purchase not yet acknowledged, each through a
 * MultiCallback with code 6.
 */
package app.menu

import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import app.ui.MultiCallback
import app.ui.SkuSeekBarListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class SupportBillingListener(
    private val activity: SupportActivity1,
    private val mode: Int
) : SkuDetailsResponseListener,
    PurchasesUpdatedListener {

    override fun onSkuDetailsResponse(
        result: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        when (mode) {
            // Launch the purchase flow for the first returned item
            1 -> {
                val skuDetails = skuDetailsList?.firstOrNull()
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    activity.billingClient!!.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build()
                    )
                } else {
                    // Turns the slider, back button and option back on so the user can act again
                    // after the failed request.
                    activity.apply {
                        paymentSlider.isEnabled = true
                        backButton.isEnabled = true
                        selectedOption.isEnabled = true
                    }
                    Toast.makeText(activity, "Failed to initiate purchase", Toast.LENGTH_SHORT).show()
                }
            }

            // Fill the payment slider with the returned items
            else -> {
                // A non-OK code or a null list both go to showBillingError on the main dispatcher.
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    val sortedSkuDetails: List<SkuDetails> = skuDetailsList.sortedBy { it.priceAmountMicros }
                    // View changes are posted to the Main dispatcher, whatever thread delivered
                    // the reply.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Slider positions 0..max index the list, so max is the size minus one:
                        // three items give max 2.
                        val totalPayments: Int = sortedSkuDetails.size - 1
                        activity.paymentSlider.max = totalPayments
                        activity.selectedOption.text = activity.getString(R.string.support_purchase_option_yearly)
                        // The same holder is passed to both the seek bar listener and
                        // queryPurchases, so both work on one shared element.
                        val selectedSku = Ref.BooleanRef()
                        // sortedBy is stable, so items with an equal subscriptionPeriod keep their
                        // ascending price order.
                        val yearlySkuDetails = sortedSkuDetails.sortedBy{ it.subscriptionPeriod }
                        activity.paymentSlider.setOnSeekBarChangeListener(
                            SkuSeekBarListener(
                                selectedSku,
                                activity,
                                yearlySkuDetails,
                                2
                            )
                        )
                        // The purchase query runs on the IO dispatcher, off the main thread.
                        CoroutineScope(Dispatchers.IO).launch {
                            queryPurchases(
                                activity = activity,
                                resultHolder = selectedSku
                            )
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.showBillingError(result)
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Purchases that are already acknowledged are skipped; the rest are acknowledged one
            // by one, and each reply goes to its own MultiCallback.
            purchases.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    activity.billingClient!!.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build(),
                        MultiCallback(activity, purchase, 6)
                    )
                }
            }
        } else {
            // This error path calls showBillingError directly, on whichever thread delivered the
            // update.
            activity.showBillingError(result)
        }
    }
}
