package app.purchase

import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductQueryLauncher(private val activity: PurchaseOptionsActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            val skuSubs = listOf(
                "monthly_subscription", "yearly_subscription"
            )
            val skuInApp = listOf("lifetime_access")
            // Query parameters: product type and product ids
            val paramsSubs = K1.r_2(4)
            paramsSubs.b = "subs"
            paramsSubs.c = ArrayList(skuSubs)
            val paramsInApp = K1.r_2(4)
            paramsInApp.b = "inapp"
            paramsInApp.c = ArrayList(skuInApp)
            val subsDeferred = CompletableDeferred<List<SkuDetails>?>()
            val inAppDeferred = CompletableDeferred<List<SkuDetails>?>()
            activity.billingClient.e(
                paramsSubs,
                ProductQueryCallback(subsDeferred, activity, 0)
            )

            activity.billingClient.e(
                paramsInApp,
                ProductQueryCallback(inAppDeferred, activity, 1)
            )

            val subsResult = subsDeferred.await() ?: emptyList()
            val inAppResult = inAppDeferred.await() ?: emptyList()

            activity.skuDetailsList = ArrayList<SkuDetails>().apply {
                addAll(subsResult)
                addAll(inAppResult)
            }

            withContext(Dispatchers.Main) {
                if (activity.skuDetailsList!!.isNotEmpty()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Find the product details for each SKU and update the UI

                        if (activity.skuDetailsList != null) {
                            for (skuDetails in activity.skuDetailsList!!) {
                                when (skuDetails.b.optString("productId")) {
                                    "lifetime_access" -> {
                                        // Update UI for the lifetime purchase button
                                        val buyLifetimeButton =
                                            activity.findViewById<TextView>(
                                                R.id.lifetime_price
                                            )
                                        buyLifetimeButton.text =
                                            PurchaseOptionsActivity.trimCents(
                                                activity,
                                                skuDetails.a()
                                            )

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
                                                skuDetails.a()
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
                                                skuDetails.a()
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
