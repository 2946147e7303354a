/*
 * Receives two kinds of callback for MainActivity: the result of the app picker, which stores and
 * applies the chosen package, and the billing client's connection events, which start a purchase
 * query once setup succeeds.
 */
package app.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.belvirio.dumbphonelauncher.menu.MainActivity

/**
 * Handles the app picker result and the billing connection callbacks of [MainActivity].
 */
class MainActivityResultListener(private val activity: MainActivity) :
    ActivityResultCallback<ActivityResult>, BillingClientStateListener {

    // ──────────────────────────────────────────────────────────────────────────
    // ActivityResultCallback
    // ──────────────────────────────────────────────────────────────────────────
    override fun onActivityResult(result: ActivityResult) {
        // A cancelled or failed pick leaves the current selection unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val selectedAppPackage = data.getStringExtra("selectedAppPackageName")
                // The selection is stored even when the extra is missing, which clears any earlier
                // choice to null, but the refresh only runs for a real package name.
                activity.selectedPackage = selectedAppPackage
                if (selectedAppPackage != null) {
                    activity.refreshSelectedApp()
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // BillingClientStateListener
    // ──────────────────────────────────────────────────────────────────────────
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Purchases are only queried after a successful connection; the results arrive
        // asynchronously in BillingPurchaseListener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            activity.billingClient.queryPurchasesAsync(
                BillingClient.ProductType.INAPP,
                BillingPurchaseListener(activity)
            )
        }
    }

    /**
     * A lost connection is ignored here and no reconnect is attempted.
     */
    override fun onBillingServiceDisconnected() {
    }
}
