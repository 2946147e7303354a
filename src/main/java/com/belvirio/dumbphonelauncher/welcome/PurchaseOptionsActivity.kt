/*
 * Sets up a billing client whose purchase results go to purchaseUpdateListener, starts
 * PurchaseStatusCoroutine on the main thread, and gives five clickable views their own
 * PurchaseClickListener, told apart only by an index from 0 to 4. purchaseProduct looks up a
 * product id in skuDetailsList and starts the billing flow for it, or shows a toast when no
 * product matches. Two intent extras decide whether the upgrade dialog opens during onCreate and
 * which message it shows. Each time the activity resumes in January, a reminder dialog that cannot
 * be cancelled is shown.
 */
package com.belvirio.dumbphonelauncher.welcome

import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.BackPressHandler
import app.ui.DialogActionListener
import app.launcher.DialogDismissListener
import app.purchase.FullScreenDialogListener
import app.purchase.PurchaseClickListener
import app.purchase.PurchaseResultListener
import app.purchase.PurchaseStatusCoroutine
import android.app.AlertDialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchaseOptionsActivity : BaseThemedActivity() {

    lateinit var billingClient: BillingClient
    /**
     * Starts null; purchaseProduct treats null the same as a list that lacks the requested id.
     */
    var skuDetailsList: ArrayList<SkuDetails>? = null
    /**
     * Created when the activity object is constructed, before onCreate, so it already exists when
     * the billing builder is given it.
     */
    val purchaseUpdateListener = PurchaseResultListener(this)

    companion object {
        const val DEFAULT_FLAG = 0
        const val SHOW_UPGRADE_DIALOG_FLAG = "SHOW_UPGRADE_DIALOG"
        const val FROM_GET_FULL_VERSION_FLAG = "fromGetFullVersionButton"
        @JvmStatic
        fun trimCents(activity: PurchaseOptionsActivity, priceString: String): String {
            var result = priceString
            if (result.endsWith(".00")) {
                result = result.substring(0, result.length - 3)
            }
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_options)
        val callback = BackPressHandler(true, 1)

        // Passing this activity as lifecycle owner ties the callback to the activity's lifecycle,
        // so the dispatcher drops it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, callback)

        // Initialize the billing client
        val billingClientBuilder = BillingClient.newBuilder(this)
        // The Play Billing builder requires pending purchases to be enabled before build();
        // without this call build() throws.
        billingClientBuilder.enablePendingPurchases()
        billingClientBuilder.setListener(purchaseUpdateListener)
        // The listener is assigned to the builder before build() builds the client, so purchase
        // results reach purchaseUpdateListener.
        billingClient = billingClientBuilder.build()

        // Launch the purchase status coroutine on the main thread
        CoroutineScope(Dispatchers.Main).launch { PurchaseStatusCoroutine(this@PurchaseOptionsActivity).run() }

        // Set listeners on all buttons
        findViewById<LinearLayout>(R.id.buttonMonthly).setOnClickListener(PurchaseClickListener(this, 0))
        // Listeners for the three purchase rows and the two text buttons get indexes 0 to 4, and
        // that index is all that tells them apart.
        findViewById<LinearLayout>(R.id.buttonYearly).setOnClickListener(PurchaseClickListener(this, 1))
        findViewById<LinearLayout>(R.id.buttonPaypal).setOnClickListener(PurchaseClickListener(this, 2))

        findViewById<TextView>(R.id.buttonNoRemember).apply {
            text = getString(R.string.button_dont_remember)
            setOnClickListener(PurchaseClickListener(this@PurchaseOptionsActivity, 3))
        }

        findViewById<TextView>(R.id.buttonWhy).apply {
            text = "?"
            setOnClickListener(PurchaseClickListener(this@PurchaseOptionsActivity, 4))
        }

        // A missing extra reads as false, so the upgrade dialog opens only when a caller sets this
        // extra explicitly.
        if (intent.getBooleanExtra(SHOW_UPGRADE_DIALOG_FLAG, false)) {
            showUpgradeDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        // 1. Check if it is January (Month is 0)
        val calendar = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based and JANUARY is 0. Nothing records that the dialog was
        // shown, so every resume during January builds and shows a new one.
        val currentMonth = calendar.get(java.util.Calendar.MONTH)
        if (currentMonth == java.util.Calendar.JANUARY) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.dialog_january_reminder))
                .setPositiveButton(getString(R.string.button_ok), DialogActionListener(6, this))
                .setNegativeButton(getString(R.string.button_later), DialogDismissListener(16))
                .setCancelable(false)

            // Because setCancelable(false) is set, back and outside touches do not close the
            // dialog; only its two buttons can.
            val dialog = builder.create()
            dialog.setOnShowListener(FullScreenDialogListener(dialog, this, 0))
            dialog.show()
        }
    }

    fun purchaseProduct(productId: String) {
        // find returns the first SkuDetails whose sku equals productId, and params holds the
        // BillingResult from launchBillingFlow. params is therefore null only when the list is
        // null or no entry matches.
        val params = skuDetailsList?.find { it.sku == productId }?.let { skuDetails ->
            val flowParamsBuilder = BillingFlowParams.newBuilder()
            flowParamsBuilder.setSkuDetails(skuDetails)
            val flowParams = flowParamsBuilder.build()

            billingClient.launchBillingFlow(this, flowParams)
        }

        // Only a missing product shows this toast; a failed launch still returns a non-null
        // BillingResult, so it shows nothing here.
        if (params == null) {
            Toast.makeText(applicationContext, getString(R.string.error_try_tomorrow), Toast.LENGTH_SHORT).show()
        }
    }


    fun showUpgradeDialog() {
        val builder = AlertDialog.Builder(this)
        // The message depends on FROM_GET_FULL_VERSION_FLAG, which defaults to false and then
        // gives the general upgrade text.
        builder.setMessage(
            getString(
                if (intent.getBooleanExtra(FROM_GET_FULL_VERSION_FLAG, false)) R.string.dialog_upgrade_from_get_full
                else R.string.dialog_upgrade_message
            )
        ).setCancelable(true)

        val dialog = builder.create()
        // Uses index 1 for the show listener, while the January reminder uses 0.
        dialog.setOnShowListener(FullScreenDialogListener(dialog, this, 1))
        dialog.show()
    }
}
