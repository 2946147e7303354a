/*
 * Shows the most expensive returned product on the payment screen, resets the slider and sets the
 * shared flag to mark a product as available; an empty list changes nothing.
 */
package app.ui

import android.widget.ProgressBar
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlin.jvm.internal.Ref

class ShowSkuDetailsCoroutine(


private val skuDetailsList: ArrayList<SkuDetails>,
private val purchaseFlagRef: Ref.BooleanRef,
private val activity: PayActivity

) {
    fun run() {
        if (skuDetailsList.isNotEmpty()) {
            purchaseFlagRef.element = true

            // Sorting by priceAmountMicros descending and taking the first picks the highest
            // price, for example 4,990,000 over 1,990,000 micros.
            val selectedSkuDetails = skuDetailsList.sortedByDescending { it.priceAmountMicros }[0]

            val title = activity.stripParentheticals(selectedSkuDetails.title)
            val price = activity.stripCentsSuffix(selectedSkuDetails.price)
            val skuDetailsText = "$title\n$price"

            activity.selectedOption.text = skuDetailsText
            activity.paymentSlider.progress = 0

        }
    }
}
