/*
 * Handles clicks for SupportActivity, and action picks the behaviour. Action 0 closes the
 * activity. Action 1 queries the SKU at the slider position and passes the answer to
 * BillingListener, which launches the purchase. Any other action shows a dialog whose text depends
 * on whether "SkuStatusPrefs" records any support SKU as bought.
 */
package app.menu

import android.app.AlertDialog
import android.view.View
import com.android.billingclient.api.SkuDetailsParams
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity

class SupportClickListener(
    private val activity: SupportActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()

            // The slider progress indexes supportSkus directly, so the slider's range must stay
            // within that array.
            1 -> { val selectedSku = activity.supportSkus[activity.paymentSlider.progress]
                val skuType = "inapp"
                val skuList = listOf(selectedSku)
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(skuType)
                    .build()
                activity.billingClient!!.querySkuDetailsAsync(params, BillingListener(activity, 1))
            }

            else -> { val prefs = activity.getSharedPreferences("SkuStatusPrefs", 0)

                // Missing keys count as not bought, and an empty supportSkus array gives false.
                val hasBoughtAny = activity.supportSkus.any { prefs.getBoolean(it, false) }

                // If true, show a different dialog/message than the one shown if hasBoughtAny is false

                if (hasBoughtAny) {

                    val alertDialog = AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.manage_subscriptions_text))
                        .setCancelable(true)

                    val dialog = alertDialog.create()

                    // DialogShowListener hides the status bar and recolours the message once the
                    // dialog is on screen.
                    dialog.setOnShowListener(DialogShowListener(dialog, activity, 0))

                    dialog.show()
                } else {

                    // If not bought anything, show text here that tells user to make a purchase to activate
                    val alertDialog = AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.make_purchase_to_activate))
                        .setCancelable(true)

                    val dialog = alertDialog.create()

                    // Action 1 styles the dialog the same way as action 0 does.
                    dialog.setOnShowListener(DialogShowListener(dialog, activity, 1))

                    dialog.show()
                }
            }
        }
    }
}
