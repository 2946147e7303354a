/*
 * Handles taps on the support screen by action code. Action 0 closes the activity. Action 1
 * requests details of the single support_symbolic item and lets SupportBillingListener mode 1
 * start the purchase. Any other value shows a dialog saying whether the user owns a support item.
 * Ownership is read only from saved preferences, not from the billing client.
 */
package app.menu

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity1

class SupportOptionClickListener(
    private val activity: SupportActivity1,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            // Close the screen
            0 -> {
                activity.finish()
            }

            // Start buying the symbolic support item
            1 -> {
                // The list names only support_symbolic, which mode 1 then buys as the first
                // returned item.
                activity.billingClient!!.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                        .setSkusList(listOf("support_symbolic"))
                        .setType(BillingClient.SkuType.INAPP)
                        .build(),
                    SupportBillingListener(activity, 1)
                )
            }

            // Tell the user whether any support item is owned
            else -> {
                // SkuStatusPrefs holds one boolean per item id, and a missing key reads as false.
                // With supportSkus {a, b} and only b stored as true, any returns true.
                val prefs = activity.getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE)
                val hasActiveSku = activity.supportSkus.any {
                    prefs.getBoolean(it, false)
                }

                if (hasActiveSku) {
                    // Cancelable lets back or an outside tap close the dialog; the message is its
                    // only content, with no buttons.
                    val dialog = AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.support_user_active))
                        .setCancelable(true)
                        .create()

                    // Hide the status bar and recolor the message
                    dialog.setOnShowListener(
                        DialogFullscreenListener(
                            dialog = dialog,
                            activity = activity,
                            state = 0
                        )
                    )
                    // The show listener is set before show(), so it runs when this dialog first
                    // appears.
                    dialog.show()
                } else {
                    val dialog = AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.support_user_inactive))
                        .setCancelable(true)
                        .create()

                    // Hide the status bar and recolor the message
                    dialog.setOnShowListener(
                        DialogFullscreenListener(
                            dialog = dialog,
                            activity = activity,
                            state = 1
                        )
                    )
                    dialog.show()
                }
            }
        }
    }
}
