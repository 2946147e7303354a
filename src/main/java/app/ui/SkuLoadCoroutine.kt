package app.ui

import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SkuLoadCoroutine(
    private val activity: PayActivity
) {
    suspend fun load() {
        withContext(Dispatchers.IO) {
            val list = ArrayList(G3.m_2.V(activity.supportSkus))
            val i = K1.r_2(4).apply {
                // Queries one-time ("inapp") product details for supportSkus off the main thread;
                // PayBillingListener gets the callback.
                this.b = "inapp"
                this.c = list
            }
            activity.billingClient.e(i, PayBillingListener(activity, 2))
        }
    }
}
