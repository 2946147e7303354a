/*
 * When the detail list is non-empty, sets the shared found flag, shows the title and price of the
 * priciest item on two lines of the selected option, and moves the payment slider to zero. An
 * empty list changes nothing.
 */
package app.menu

import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import kotlin.jvm.internal.Ref

class SkuDetailsDisplay(
    private val skuDetailsList: ArrayList<SkuDetails>,
    private val found: Ref.BooleanRef,
    private val activity: SupportActivity1
) {
    fun execute() {
        if (skuDetailsList.isNotEmpty()) {
            found.element = true
            // The descending sort puts the largest priceAmountMicros first, for example 4990000
            // before 990000.
            val sku = skuDetailsList.sortedByDescending { it.priceAmountMicros }[0]
            val title = activity.removeParentheses(sku.title)
            val price = activity.removeTrailingZeros(sku.price)
            activity.selectedOption.text = "$title\n$price"

            activity.paymentSlider.progress = 0
        }
    }
}
