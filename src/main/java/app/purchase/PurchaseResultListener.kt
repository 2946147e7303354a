package app.purchase

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.Purchase
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class PurchaseResultListener(private val activity: PurchaseOptionsActivity) : P1.b_2, P1.i_2 {
    override fun b(billingResult: P1.g_2, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.a
        val billingResponseCode = billingResult.b
        if (responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                if (purchase.a() == 1 && !purchase.c.optBoolean("acknowledged", true)) {
                    val token = purchase.b()
                        ?: throw IllegalArgumentException("Purchase token must be set")
                    val params = P1.a_2()
                    params.a = token
                    activity.billingClient.a(params, PurchaseResultListener(activity))
                    val sharedPreferences = activity.getSharedPreferences(
                        "AppPrefs",
                        Context.MODE_PRIVATE
                    )
                    sharedPreferences.edit().putBoolean("hasPurchased", true)
                        .putBoolean("AdsEnabled", false)
                        .apply()
                    val prefs: SharedPreferences = activity.getSharedPreferences(
                        "AppPrefs",
                        Context.MODE_PRIVATE
                    )
                    prefs.edit().putLong(
                        "purchase_date",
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
            Toast.makeText(
                activity.applicationContext, billingResponseCode,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun c(billingResult: P1.g_2) {
        val responseCode: Int = billingResult.a
        if (responseCode == 0) {
            // Mark the user as premium here
            val sharedPreferences: SharedPreferences = activity
                .getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                )
            sharedPreferences.edit().putBoolean("hasPurchased", true)
                .apply()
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
                activity.getString(R.string.restart_string, billingResult.b),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
