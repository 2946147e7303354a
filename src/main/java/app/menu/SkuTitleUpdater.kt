/*
 * Works like SkuDetailsDisplay but picks the cheapest item: the ascending sort on
 * priceAmountMicros puts the lowest price at index 0, for example 990000 before 4990000. An empty
 * list leaves the flag, text and slider untouched.
 */
package app.menu

import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.other.SupportActivity
import kotlin.jvm.internal.Ref

class SkuTitleUpdater(
    private val skuDetailsList: ArrayList<SkuDetails>,
    private val found: Ref.BooleanRef,
    private val activity: SupportActivity
) {
    fun execute() {
        if (skuDetailsList.isNotEmpty()) {
            found.element = true
            val sku = skuDetailsList.sortedBy { it.priceAmountMicros }[0]
            val title = activity.removeParentheses(sku.title)
            val price = activity.removeTrailingZeros(sku.price)
            activity.selectedOption.text = "$title\n$price"
            activity.paymentSlider.progress = 0
        }
    }
}
