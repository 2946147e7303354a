/*
 * Starts an asynchronous in-app SKU details lookup for every id in the activity's supportSkus. The
 * result goes to a MultiCallback built with 7, the result holder and the activity. The function
 * returns before the lookup finishes.
 */
package app.menu

import app.ui.MultiCallback
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.android.billingclient.api.SkuDetailsParams
import kotlin.jvm.internal.Ref

suspend fun queryPurchases(activity: SupportActivity1, resultHolder: Ref.BooleanRef) {
    val skuList = ArrayList<String>(
       activity.supportSkus.toList()
    )
    val params = SkuDetailsParams.newBuilder()
    params.setType("inapp")
    params.setSkusList(skuList)
    val billingClient = activity.billingClient
        ?: throw UninitializedPropertyAccessException("lateinit property billingClient has not been initialized")
    billingClient.querySkuDetailsAsync(params.build(), MultiCallback(
        7,
        resultHolder,
        activity
    )
    )
}
