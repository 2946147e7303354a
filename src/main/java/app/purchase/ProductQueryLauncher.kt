/*
 * Asks the billing client for the details of two subscription products and one one-time product,
 * merges the results into the activity's skuDetailsList, and then fills in the price and
 * description labels of the purchase options screen. Both queries run at once, and each reports
 * back through a ProductQueryCallback that completes its own CompletableDeferred. run suspends
 * until both deferreds are complete. The labels are then written on the main thread, and a toast
 * is shown when neither query returned any product.
 */
package app.purchase

import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductQueryLauncher(private val activity: PurchaseOptionsActivity) {
    /**
     * The work runs on the IO dispatcher, and run returns once the label update has been launched
     * or the toast shown, not once the labels are written.
     */
    suspend fun run() {
        withContext(Dispatchers.IO) {
            val skuSubs = listOf(
                "monthly_subscription", "yearly_subscription"
            )
            val skuInApp = listOf("lifetime_access")
            // Query parameters: product type and product ids
            val paramsSubs = SkuDetailsParams.newBuilder()
            // "subs" and "inapp" are the billing library's product type names, and a single query
            // takes only one type, so there is one params builder per type.
            paramsSubs.setType("subs")
            paramsSubs.setSkusList(ArrayList(skuSubs))
            val paramsInApp = SkuDetailsParams.newBuilder()
            paramsInApp.setType("inapp")
            paramsInApp.setSkusList(ArrayList(skuInApp))
            // Each deferred is completed by its callback. A null result is treated as an empty
            // list when it is awaited below.
            val subsDeferred = CompletableDeferred<List<SkuDetails>?>()
            val inAppDeferred = CompletableDeferred<List<SkuDetails>?>()
            // Both queries are started before either is awaited, so they run concurrently rather
            // than one after the other.
            activity.billingClient.querySkuDetailsAsync(
                paramsSubs.build(),
                ProductQueryCallback(subsDeferred, activity, 0)
            )

            activity.billingClient.querySkuDetailsAsync(
                paramsInApp.build(),
                ProductQueryCallback(inAppDeferred, activity, 1)
            )

            // If one query yields null or nothing, the other's products still go through. For
            // example, an empty subscription result plus one lifetime product gives a one-item
            // list, and only the lifetime labels are updated.
            val subsResult = subsDeferred.await() ?: emptyList()
            val inAppResult = inAppDeferred.await() ?: emptyList()

            // Subscriptions are added first, then the in-app product. Each SKU writes only its own
            // views, so this order does not change the result.
            activity.skuDetailsList = ArrayList<SkuDetails>().apply {
                addAll(subsResult)
                addAll(inAppResult)
            }

            // Views can only be changed on the main thread, so the UI part switches there.
            withContext(Dispatchers.Main) {
                // The list is empty only when both queries gave nothing. In that case the else
                // branch shows the remote_said_no toast instead of updating labels.
                if (activity.skuDetailsList!!.isNotEmpty()) {
                    // The updates run in a new coroutine that is not tied to the activity's
                    // lifecycle, so they may run after run() has already returned.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Find the product details for each SKU and update the UI

                        if (activity.skuDetailsList != null) {
                            for (skuDetails in activity.skuDetailsList!!) {
                                // Product ids other than the three matched here are skipped, and
                                // their labels keep whatever text they had before.
                                when (skuDetails.sku) {
                                    "lifetime_access" -> {
                                        // Update UI for the lifetime purchase button
                                        val buyLifetimeButton =
                                            activity.findViewById<TextView>(
                                                R.id.lifetime_price
                                            )
                                        // Shows the store's price string after it has passed
                                        // through PurchaseOptionsActivity.trimCents.
                                        buyLifetimeButton.text =
                                            PurchaseOptionsActivity.trimCents(
                                                activity,
                                                skuDetails.price
                                            )

                                        // The description label is filled only once a price for
                                        // this product is known.
                                        val lifeTimeText =
                                            activity.findViewById<TextView>(
                                                R.id.lifetime_text
                                            )
                                        lifeTimeText.text =
                                            activity.getString(
                                                R.string.access_forever
                                            )
                                    }

                                    "monthly_subscription" -> {
                                        // Update UI for the monthly subscription button
                                        val monthlySubButton =
                                            activity.findViewById<TextView>(
                                                R.id.monthly_price
                                            )
                                        monthlySubButton.text =
                                            PurchaseOptionsActivity.trimCents(
                                                activity,
                                                skuDetails.price
                                            )

                                        val monthlyText =
                                            activity.findViewById<TextView>(
                                                R.id.monthly_text
                                            )
                                        monthlyText.text =
                                            activity.getString(
                                                R.string.access_for_one_month
                                            )
                                    }

                                    "yearly_subscription" -> {
                                        // Update UI for the yearly subscription button
                                        val yearlySubButton =
                                            activity.findViewById<TextView>(
                                                R.id.yearly_price
                                            )
                                        yearlySubButton.text =
                                            PurchaseOptionsActivity.trimCents(
                                                activity,
                                                skuDetails.price
                                            )

                                        val yearlySubText =
                                            activity.findViewById<TextView>(
                                                R.id.yearly_text
                                            )
                                        yearlySubText.text =
                                            activity.getString(
                                                R.string.access_for_one_year
                                            )
                                    }
                                }
                            }
                        } else {
                            // Handle the case where skuDetailsList is null
                            Toast.makeText(
                                activity.applicationContext, activity.getString(
                                    R.string.remote_said_no
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    // Handle the case where skuDetailsList is empty
                    Toast.makeText(
                        activity.applicationContext, activity.getString(
                            R.string.remote_said_no
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
