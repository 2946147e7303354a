/*
 * Reacts to the billing client's connection events for three screens, picked by kind: 3 for
 * SupportActivity, 4 for SupportActivity1, and any other kind for PurchaseOptionsActivity. When
 * setup finishes with response code 0, it starts that screen's next step in a new coroutine:
 * loadPrices or StartSupportBilling on the IO dispatcher, and ProductQueryLauncher on the main
 * one. A failed setup is shown by the support screens themselves, or as a long toast on the
 * purchase screen. A lost connection is toasted only for kinds 3 and 4, and only while their
 * screen is the current one.
 */
package app.callbacks

import android.widget.Toast

import app.menu.StartSupportBilling
import app.menu.loadPrices
import app.purchase.ProductQueryLauncher
import app.state.ScreenState

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BillingSetupListener : BillingClientStateListener {

    // Selects which callback role this instance plays; target is the object that role acts on.
    val kind: Int
    var target: Any? = null

    /**
     * target must match the type that its kind casts to; a null or other object fails the cast
     * when a callback arrives.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (kind)
        {
            3 -> {
                val activity = target as SupportActivity
                val responseCode = billingResult.responseCode
                // 0 means the billing setup succeeded
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch { loadPrices(activity) }
                } else {

                    activity.showBillingError(billingResult)
                }
            }

            4 -> {
                val activity = target as SupportActivity1
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch { StartSupportBilling(activity).execute() }
                } else {

                    activity.showBillingError(billingResult)
                }
            }

            else -> {
                val activity = target as PurchaseOptionsActivity
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    // Unlike the other kinds, the product query is launched on the main
                    // dispatcher.
                    CoroutineScope(Dispatchers.Main).launch { ProductQueryLauncher(activity).run() }
                } else {
                    // Codes 3 to 5 get a fixed text and any other code gets the client's debug
                    // message; code 4, for example, yields the toast "Billing Setup Error.
                    // Requested product is not available."
                    val errorMessage = when (billingResult.responseCode) {
                        3 -> "Billing API version is not supported."
                        4 -> "Requested product is not available."
                        5 -> "Developer error, check configuration."
                        else -> "Error: " + billingResult.debugMessage
                    }
                    Toast.makeText(
                        activity.applicationContext,
                        "Billing Setup Error. $errorMessage",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onBillingServiceDisconnected()
    {
        when (kind)
        {

            3 -> {
                // The screen is compared by name, so the toast is skipped once the user has left
                // SupportActivity; kind 4 below does the same for SupportActivity1.
                val isOnScreen =
                    ScreenState.currentScreen == "SupportActivity"

                val activity = target as SupportActivity
                if (isOnScreen)
                    Toast.makeText(
                        activity.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }

            4 -> {
                val isOnScreen =
                    ScreenState.currentScreen == "SupportActivity1"

                val activity = target as SupportActivity1
                if (isOnScreen)
                    Toast.makeText(
                        activity.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

}
