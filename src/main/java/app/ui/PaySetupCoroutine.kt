/*
 * Prepares the pay slider once the SKU details are known, then checks existing purchases in the
 * background. The slider listener and the purchase query share one BooleanRef, so either can see
 * what the other sets.
 */
package app.ui

import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.BooleanRef

suspend fun paySetup(activity: PayActivity, skus: List<SkuDetails>) {
            // There is one slider position per SKU: three SKUs give a max of 2, which means
            // positions 0 to 2.
            activity.paymentSlider.max = skus.size - 1
            activity.selectedOption.text = activity.getString(R.string.pay_slide_to_choose)
            val skuStatusMap = BooleanRef()
            // Sorting is by price string order, descending. For example, "9" comes before "10".
            val sortedSkus = skus.sortedByDescending { it.price }
            activity.paymentSlider.setOnSeekBarChangeListener(
                SkuSeekBarListener(skuStatusMap, activity, sortedSkus, 0)
            )
            // The query is launched on the IO dispatcher and not awaited, so paySetup returns
            // before the purchases are checked.
            CoroutineScope(Dispatchers.IO).launch {
                QueryInAppPurchasesCoroutine(activity, skuStatusMap).run()
            }
        }
