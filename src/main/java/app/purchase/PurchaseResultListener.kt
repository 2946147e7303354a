/*
 * Handles the two billing callbacks of a purchase: onPurchasesUpdated receives the result of the
 * purchase flow, and onAcknowledgePurchaseResponse receives the result of acknowledging it. Each
 * newly bought, unacknowledged item is acknowledged, with a fresh listener of this class as the
 * callback, and is recorded in the AppPrefs shared preferences. When an acknowledgement succeeds,
 * the user is sent to the main menu and the purchase screen is closed.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class PurchaseResultListener(private val activity: PurchaseOptionsActivity) : AcknowledgePurchaseResponseListener, PurchasesUpdatedListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val billingResponseCode = billingResult.debugMessage
        // In the billing library, response code 0 is OK and 1 is USER_CANCELED.
        if (responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                // Purchase state 1 is PURCHASED. Pending purchases and purchases already
                // acknowledged are skipped, so a repeated update for the same purchase sends no
                // second acknowledgement.
                if (purchase.purchaseState == 1 && !purchase.isAcknowledged) {
                    val token = purchase.purchaseToken
                        ?: throw IllegalArgumentException("Purchase token must be set")
                    val params = AcknowledgePurchaseParams.newBuilder()
                    params.setPurchaseToken(token)
                    // Acknowledging is asynchronous and its result arrives in
                    // onAcknowledgePurchaseResponse of the new listener. The preferences below are
                    // written at once, before that result is known.
                    activity.billingClient.acknowledgePurchase(params.build(), PurchaseResultListener(activity))
                    val sharedPreferences = activity.getSharedPreferences(
                        "AppPrefs",
                        Context.MODE_PRIVATE
                    )
                    // Marks the app as purchased and turns ads off. apply() writes to disk in the
                    // background.
                    sharedPreferences.edit().putBoolean("hasPurchased", true)
                        .putBoolean("AdsEnabled", false)
                        .apply()
                    val prefs: SharedPreferences = activity.getSharedPreferences(
                        "AppPrefs",
                        Context.MODE_PRIVATE
                    )
                    // Records when the purchase was handled, in milliseconds since the epoch.
                    prefs.edit().putLong(
                        "PurchaseTimestamp",
                        System.currentTimeMillis()
                    ).apply()
                }
            }
        } else if (responseCode == 1) {
            Log.d(
                "PurchaseFlow",
                "User canceled the purchase.$billingResponseCode"
            )
        } else {
            Log.d(
                "PurchaseFlow",
                "Purchase was canceled.$billingResponseCode"
            )
            // For any code other than 0 or 1, the billing debug message is shown to the user; a
            // cancellation is only logged.
            Toast.makeText(
                activity.applicationContext, billingResponseCode,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val responseCode: Int = billingResult.responseCode
        if (responseCode == 0) {
            // Mark the user as premium here
            val sharedPreferences: SharedPreferences = activity
                .getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                )
            // hasPurchased was already set in onPurchasesUpdated and is written again here once
            // the acknowledgement has succeeded.
            sharedPreferences.edit().putBoolean("hasPurchased", true)
                .apply()
            // If the acknowledgement fails, the user stays on the purchase screen and sees the
            // restart message with the debug text.
            activity.startActivity(
                Intent(
                    activity,
                    MainActivity::class.java
                )
            )
            activity.finish() // Close the PurchaseOptionsActivity
        } else {
            // Handle failed response
            Toast.makeText(
                activity.applicationContext,
                activity.getString(R.string.restart_string, billingResult.debugMessage),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
