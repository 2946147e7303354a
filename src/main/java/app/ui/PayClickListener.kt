/*
 * Handles the pay screen's buttons by action. 0 closes the screen, and 1 asks the billing client
 * for details of the SKU chosen on the slider. Any other value shows a dialog that depends on
 * whether any supported SKU is stored as purchased.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity

class PayClickListener(
    private val activity: PayActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                // The slider position indexes supportSkus directly, so progress 2 selects the
                // third entry. Progress must stay below the list's size.
                val sku = activity.supportSkus[activity.paymentSlider.progress]
                val params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(listOf(sku))
                    .build()
                // billingClient must already be set, or the !! throws. The answer arrives later at
                // PayBillingListener with code 1.
                activity.billingClient!!.querySkuDetailsAsync(params, PayBillingListener(activity, 1))
            }
            else -> {
                val prefs = activity.getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE)
                // Status counts as held if any supported SKU is stored as true under its own key.
                // Keys that are missing count as false.
                val isAnyPurchased = activity.supportSkus.any { prefs.getBoolean(it, false) }
                if (isAnyPurchased) {
                    // With held status, the dialog gets a show listener with code 1. The other
                    // branch uses code 0 and a different message.
                    AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.notify_status_access))
                        .setCancelable(true)
                        .create()
                        .also { alertDialog ->
                            alertDialog.setOnShowListener(
                                PayDialogShowListener(alertDialog, activity, 1)
                            )
                            alertDialog.show()
                        }
                } else {
                    AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.no_status_access))
                        .setCancelable(true)
                        .create()
                        .also { alertDialog ->
                            alertDialog.setOnShowListener(
                                PayDialogShowListener(alertDialog, activity, 0)
                            )
                            alertDialog.show()
                        }
                }
            }
        }
    }
}
