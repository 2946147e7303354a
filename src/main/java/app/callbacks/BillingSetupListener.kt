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
    val flag1: Int
    var target: Any? = null

    constructor(flag1: Int, target: Any?) {
        this.flag1 = flag1
        this.target = target
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (flag1)
        {
            3 -> {
                val dConstants1 = target as SupportActivity
                val responseCode = billingResult.responseCode
                // 0 means the billing setup succeeded
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch { loadPrices(dConstants1) }
                } else {

                    dConstants1.showBillingError(billingResult)
                }
            }

            4 -> {
                val dConstants1 = target as SupportActivity1
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch { StartSupportBilling(dConstants1).execute() }
                } else {

                    dConstants1.showBillingError(billingResult)
                }
            }

            else -> {
                val dConstants1 = target as PurchaseOptionsActivity
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.Main).launch { ProductQueryLauncher(dConstants1).run() }
                } else {
                    val errorMessage = when (billingResult.responseCode) {
                        3 -> "Billing API version is not supported."
                        4 -> "Requested product is not available."
                        5 -> "Developer error, check configuration."
                        else -> "Error: " + billingResult.debugMessage
                    }
                    Toast.makeText(
                        dConstants1.applicationContext,
                        "Billing Setup Error. $errorMessage",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onBillingServiceDisconnected()
    {
        when (flag1)
        {

            3 -> {
                val equals =
                    ScreenState.currentScreen == "SupportActivity"

                val dConstants = target as SupportActivity
                if (equals)
                    Toast.makeText(
                        dConstants.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }

            4 -> {
                val constants =
                    ScreenState.currentScreen == "SupportActivity1"

                val constants1 = target as SupportActivity1
                if (constants)
                    Toast.makeText(
                        constants1.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

}
