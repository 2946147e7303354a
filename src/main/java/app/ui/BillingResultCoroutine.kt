/*
 * Passes the billing result straight to the pay activity's error display.
 */
package app.ui

import com.android.billingclient.api.BillingResult
import com.belvirio.dumbphonelauncher.menu.PayActivity

suspend fun billingResultCoroutine(
        activity: PayActivity,
        result: BillingResult
    ) {
            activity.showBillingError(result)
        }
