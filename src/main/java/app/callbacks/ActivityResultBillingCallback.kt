package app.callbacks

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.state.ScreenState.currentScreen
import app.ui.SkuLoadCoroutine
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PayActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One object serving two callback roles. kind picks the branch, and target must be the type that
 * branch casts to: 26 is MiddleMenuActivity's slot picker result, 27 PayActivity's billing
 * connection.
 */
class ActivityResultBillingCallback(
    val kind: Int,
    val target: Any
) : ActivityResultCallback<ActivityResult>, BillingClientStateListener {

    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            26 -> {
                val activity = target as MiddleMenuActivity
                // Only the slot named in "appKey" is redrawn. A cancelled picker changes nothing.
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.getStringExtra("appKey")?.let { activity.updateAppSlot(it) }
                }
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (kind) {
            27 -> {
                val activity = target as PayActivity
                // Prices are loaded only on a working connection. Any other code is reported.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    CoroutineScope(Dispatchers.IO).launch { SkuLoadCoroutine(activity).load() }
                } else {
                    activity.showBillingError(billingResult)
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        when (kind) {
            27 -> {
                val activity = target as PayActivity
                // Only told while the pay screen is the one shown.
                if (currentScreen == "PayActivity")
                    Toast.makeText(
                        activity.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }
}
