package app.sort

import com.android.billingclient.api.SkuDetails

/**
 * Orders SkuDetails for the support sliders (kind 7: PayBillingListener's price list): by price,
 * cheapest first, comparing the micros amount rather than the formatted price string.
 */
class SortComparator(val kind: Int) : Comparator<SkuDetails> {
    override fun compare(a: SkuDetails, b: SkuDetails): Int {
        return compareValues(a.priceAmountMicros, b.priceAmountMicros)
    }
}
