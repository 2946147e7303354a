/*
 * Routes Google Play Billing and in-app review callbacks back to the screen that started them.
 * `kind` picks the branch, `host` is the activity, and `payload` is the extra object each branch
 * casts to the type it needs. Sku detail responses go to PayActivity (kind 2), SupportActivity
 * (kind 5) or SupportActivity1 (any other kind), and each starts a main-dispatcher coroutine that
 * either shows the details or runs a fallback update. Purchase acknowledgements go to MainActivity
 * (0), PayActivity (1), SupportActivity (4) or SupportActivity1 (any other), recording each
 * product in the host and in shared preferences. The review callback ignores `kind` and launches
 * the review flow.
 */
package app.ui

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import app.callbacks.RemoveOverlayRunnable
import app.menu.PurchaseStateRunnable
import app.menu.SelectedOptionUpdater
import app.menu.UnavailableOptionUpdater
import app.menu.SkuDetailsDisplay
import app.menu.SkuTitleUpdater
import app.menu.UiUpdateTask
import app.tasks.ReviewFlowCompleteListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each instance serves one callback role, so `kind` must match the host and payload types;
 * otherwise the `as` casts in the chosen branch throw ClassCastException.
 */
class MultiCallback(
    val kind: Int,
    val payload: Any,
    val host: Any
) : SkuDetailsResponseListener,
    AcknowledgePurchaseResponseListener,
    OnCompleteListener<ReviewInfo> {

    /**
     * Form used for acknowledgement callbacks, where the payload is the Purchase cast at the start
     * of onAcknowledgePurchaseResponse.
     */
    constructor(host: BaseThemedActivity, payload: Purchase, kind: Int) : this(
        kind,
        payload,
        host
    )

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        purchasesData: MutableList<SkuDetails>?
    ) {
        // In every branch the payload is a Ref.BooleanRef, passed unchanged to the display helper,
        // so the helper and whoever created this callback hold the same mutable flag.
        when (kind) {

            2 -> {
                val code = billingResult.responseCode
                val payActivity = host as PayActivity

                // Response code 0 is BillingResponseCode.OK; a failure code and a null list both
                // take the fallback path.
                if (code == 0 && purchasesData != null) {

                    // The list is copied into a new ArrayList before the coroutine starts on the
                    // main dispatcher, so the helper works on that copy and not on the list object
                    // the library passed in.
                    CoroutineScope(Dispatchers.Main).launch {
                        ShowSkuDetailsCoroutine(
                            ArrayList(purchasesData),
                            payload as kotlin.jvm.internal.Ref.BooleanRef,
                            payActivity
                        ).run()
                    }
                } else {

                    CoroutineScope(Dispatchers.Main).launch {
                        ResetSelectedOptionCoroutine(payActivity).run()
                    }
                }
            }

            // Same shape as kind 2, but for a SupportActivity host, with SkuTitleUpdater on
            // success and SelectedOptionUpdater as the fallback.
            5 -> {
                val code = billingResult.responseCode
                val supportActivity = host as SupportActivity

                if (code == 0 && purchasesData != null) {

                    CoroutineScope(Dispatchers.Main).launch {
                        SkuTitleUpdater(
                            ArrayList(purchasesData),
                            payload as kotlin.jvm.internal.Ref.BooleanRef,
                            supportActivity
                        ).execute()
                    }
                } else {

                    CoroutineScope(Dispatchers.Main).launch {
                        SelectedOptionUpdater(supportActivity).execute()
                    }
                }
            }

            else -> {
                // Any kind other than 2 and 5 lands here and needs a SupportActivity1 host.
                val code = billingResult.responseCode
                val support1Activity = host as SupportActivity1

                if (code == 0 && purchasesData != null) {

                    CoroutineScope(Dispatchers.Main).launch {
                        SkuDetailsDisplay(
                            ArrayList(purchasesData),
                            payload as kotlin.jvm.internal.Ref.BooleanRef,
                            support1Activity
                        ).execute()
                    }
                } else {

                    CoroutineScope(Dispatchers.Main).launch {
                        UnavailableOptionUpdater(support1Activity).update()
                    }
                }
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // The cast happens before the `when`, so every kind that reaches this method, kind 0
        // included, needs a Purchase payload.
        val purchase = payload as Purchase

        when (kind) {

            0 -> {
                val code = billingResult.responseCode
                val mainActivity = host as MainActivity

                // For MainActivity only success is handled; any other code is dropped without
                // logging or an error display.
                if (code == 0) {
                    Log.d(
                        "Billing",
                        "Purchase acknowledged: " + purchase.products
                    )

                    mainActivity.onPurchaseAcknowledged()
                    mainActivity.setPurchased(true)
                }
            }

            1 -> {
                val code = billingResult.responseCode
                val payActivity = host as PayActivity

                if (code == 0) {

                    // This editor is applied only after the loop, while the per-product writes
                    // below use their own editors that apply at once.
                    val editor = payActivity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    // Each product in the purchase is added to purchasedSkus, marked true under
                    // its own key in SkuStatusPrefs, and has its pay option refreshed on the UI
                    // thread.
                    for (sku in purchase.products) {
                        payActivity.purchasedSkus.add(sku)
                        payActivity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        payActivity.runOnUiThread(
                            PayOptionRunnable(
                                payActivity,
                                sku,
                                1
                            )
                        )

                        // Each support product found overwrites supportedSKU, so with products [a,
                        // b] both in supportSkus the stored value ends as b.
                        if (sku in payActivity.supportSkus) {

                            payActivity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    // hasSupported has already been written per product; this sets it again on the
                    // outer editor, and the overlay removal below runs only when at least one
                    // support product was seen.
                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    if (supportedFound) {
                        payActivity.runOnUiThread(
                            RemoveOverlayRunnable(
                                7,
                                payActivity
                            )
                        )
                    }

                    // Returning here skips showBillingError, which is reached only on a non-zero
                    // code.
                    return editor.apply()
                }

                // The host gets the whole BillingResult, so its error display can read the code
                // and message itself.
                payActivity.showBillingError(billingResult)
            }

            4 -> {
                val code = billingResult.responseCode
                val supportActivity = host as SupportActivity

                // Same steps as kind 1, except that products go into pendingSkus and the
                // per-product UI refresh is UiUpdateTask with argument 0.
                if (code == 0) {

                    val editor = supportActivity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    for (sku in purchase.products) {
                        supportActivity.pendingSkus.add(sku)
                        supportActivity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        supportActivity.runOnUiThread(
                            UiUpdateTask(
                                supportActivity,
                                sku,
                                0
                            )
                        )

                        if (sku in supportActivity.supportSkus) {

                            supportActivity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    // Overlay removal for this host is posted with argument 10.
                    if (supportedFound) {
                        supportActivity.runOnUiThread(
                            RemoveOverlayRunnable(
                                10,
                                supportActivity
                            )
                        )
                    }

                    return editor.apply()
                }

                supportActivity.showBillingError(billingResult)
            }

            else -> {
                val code = billingResult.responseCode
                val support1Activity = host as SupportActivity1

                // Mirrors kind 4 for SupportActivity1, using PurchaseStateRunnable with argument 1
                // for each product and overlay argument 11.
                if (code == 0) {

                    val editor = support1Activity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    for (sku in purchase.products) {
                        support1Activity.pendingSkus.add(sku)
                        support1Activity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        support1Activity.runOnUiThread(
                            PurchaseStateRunnable(
                                support1Activity,
                                sku,
                                1
                            )
                        )

                        if (sku in support1Activity.supportSkus) {

                            support1Activity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    if (supportedFound) {
                        support1Activity.runOnUiThread(
                            RemoveOverlayRunnable(
                                11,
                                support1Activity
                            )
                        )
                    }

                    return editor.apply()
                }

                // Failure codes are passed to the host's own error display.
                support1Activity.showBillingError(billingResult)
            }
        }
    }

    /**
     * `payload` is the ReviewManager that requested the flow, and `host` is the
     * PreferencesActivity. Once the request succeeds the library's review flow is launched, and
     * ReviewFlowCompleteListener(3) is attached to its task, so it runs after the review flow.
     */
    override fun onComplete(task: Task<ReviewInfo>) {
        // These casts do not depend on `kind`, so a wrong payload or host type throws here.
        val reviewManager = payload as ReviewManager
        val preferencesActivity = host as PreferencesActivity

        // On failure the exception's stack trace is printed when one is present, and the method
        // otherwise returns without further action.
        if (task.isSuccessful) {
            val reviewInfo = task.result
            // The library decides whether a dialog is shown; the task completes either way.
            val inAppReviewTask = reviewManager.launchReviewFlow(preferencesActivity, reviewInfo)

            inAppReviewTask.addOnCompleteListener(
                ReviewFlowCompleteListener(
                    3,
                    preferencesActivity
                )
            )
        } else {
            (task.exception ?: return).printStackTrace()
        }
    }
}
