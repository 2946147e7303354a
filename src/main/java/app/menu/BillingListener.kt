/*
 * Handles Play Billing answers for SupportActivity, and the action value decides what a SKU
 * details answer means. With action 1, the answer for the single SKU picked on the slider launches
 * the purchase flow. With any other action, the full price list sets up the payment slider and its
 * listener. For purchase updates, each unacknowledged purchase is acknowledged, with MultiCallback
 * receiving the result. The listener reads activity.billingClient with !!, so the client must
 * still be set when callbacks arrive.
 */
package app.menu

import app.ui.MultiCallback
import app.ui.SkuSeekBarListener
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BillingListener(
    private val activity: SupportActivity,
    private val action: Int
) : SkuDetailsResponseListener, PurchasesUpdatedListener {
    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuList: List<SkuDetails>?
    ) {
        when (action) {
            1 -> if (billingResult.responseCode == BillingResponseCode.OK && !skuList.isNullOrEmpty()) {
                // SupportClickListener queries exactly one SKU for this action, so the first entry
                // is the one selected.
                val skuDetails = skuList[0]
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                activity.billingClient!!.launchBillingFlow(activity, billingFlowParams)
            } else {
                val skuCodes = activity.supportSkus
                // On failure the shared supportSkus array is overwritten in place with "1", "2",
                // …, and the label shows the entry at the slider position; for example, progress 2
                // shows "3".
                for (i in skuCodes.indices) skuCodes[i] = (i + 1).toString()
                activity.selectedOption.text = skuCodes[activity.paymentSlider.progress]

                activity.paymentSlider.isEnabled = true
                activity.backButton.isEnabled = true
                activity.selectedOption.isEnabled = true
                Toast.makeText(activity, "Failed to initiate purchase", Toast.LENGTH_SHORT).show()
            }

            else -> if (billingResult.responseCode == BillingResponseCode.OK && skuList != null) {
                // Sorting by SKU id first means that SKUs with equal prices keep id order after
                // the stable sort by price below.
                val sortedSkuList = skuList.sortedBy { it.sku }

                // Views are changed here, so the work hops to the main dispatcher whatever thread
                // delivered the billing answer.
                CoroutineScope(Dispatchers.Main).launch {
                    activity.paymentSlider.max = sortedSkuList.size - 1
                    activity.selectedOption.text = activity.getString(R.string.unknown_amount)

                    // This holder is shared: InAppSkuQuery's answer sets it and the seek bar
                    // listener reads it.
                    val selectedSkuDetails = Ref.BooleanRef()

                    // After this sort, slider position 0 maps to the cheapest SKU and the highest
                    // position to the most expensive.
                    val sliderSkuList = sortedSkuList.sortedBy { it.priceAmountMicros }

                    activity.paymentSlider.setOnSeekBarChangeListener(
                        SkuSeekBarListener(selectedSkuDetails, activity, sliderSkuList, 1)
                    )

                    // InAppSkuQuery runs off the main thread and records its answer in
                    // selectedSkuDetails for the seek bar listener to read.
                    CoroutineScope(Dispatchers.IO).launch {
                        InAppSkuQuery(activity, selectedSkuDetails).execute()
                    }
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    activity.showBillingError(billingResult)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (!purchase.isAcknowledged) {
                    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    // The code 4 selects MultiCallback's acknowledgement handling for this
                    // purchase.
                    activity.billingClient!!.acknowledgePurchase(acknowledgeParams, MultiCallback(activity, purchase, 4))
                }
            }
        } else {
            val activity = activity
            // Unlike the SKU error path, this error display is not moved to the main dispatcher
            // and runs on the callback's thread.
            activity.showBillingError(billingResult)
        }
    }
}
