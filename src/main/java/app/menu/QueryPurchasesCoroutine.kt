package app.menu

import app.ui.MultiCallback
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import kotlin.jvm.internal.r_2

/**
 * Queries "inapp" details for the activity's support SKUs. Results reach the caller only through
 * the MultiCallback.
 */
suspend fun queryPurchases(activity: SupportActivity1, resultHolder: r_2) {
    val skuList = ArrayList<String>(
       G3.m_2.V(activity.supportSkus)
    )
    val params = K1.r_2(4)
    params.b = "inapp"
    params.c = skuList
    val billingClient = activity.billingClient
        ?: throw UninitializedPropertyAccessException("lateinit property billingClient has not been initialized")
    billingClient.e(params, MultiCallback(
        7,
        resultHolder,
        activity
    )
    )
}
