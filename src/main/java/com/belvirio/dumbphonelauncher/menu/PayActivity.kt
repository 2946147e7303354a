/*
 * Runs the support-payment screen. onCreate builds a Play Billing client that reports purchase
 * updates to billingListener, starts its connection, and sets up a slider over supportSkus with a
 * thumb tinted to the theme's primary color. It then shows one of two dialogs, depending on
 * purchase flags saved in SharedPreferences. onResume and onPause keep ScreenState.currentScreen
 * set to "PayActivity" only while this screen is between those two calls.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.callbacks.ActivityResultBillingCallback
import app.state.ScreenState.currentScreen
import app.tasks.ActivityHelper
import app.tasks.LayoutPostRunnable
import app.ui.BaseThemedActivity
import app.ui.OptionSeekBarListener
import app.ui.PayBillingListener
import app.ui.PayClickListener
import app.ui.PayDialogShowListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.belvirio.dumbphonelauncher.R
import java.util.regex.Pattern

@Suppress("DEPRECATION")
class PayActivity : BaseThemedActivity() {

    var billingClient: BillingClient? = null
    val supportSkus = arrayOf("support_symbolic")
    val purchasedSkus = hashSetOf<String>()
    val billingListener = PayBillingListener(this, 0)

    // Payment UI elements
    lateinit var paymentSlider: SeekBar
    lateinit var selectedOption: TextView
    lateinit var backButton: Button

    /**
     * Removes any trailing ".00" (exact string) from [input].
     */
    fun stripCentsSuffix(input: String): String {
        // Only the exact suffix counts: "4.00" becomes "4", while "4.50" and "4.0" are returned
        // unchanged.
        return if (input.endsWith(".00")) {
            input.substring(0, input.length - 3)
        } else {
            input
        }
    }

    /**
     * Removes every "(…)" group together with the whitespace before it,
     * then trims whitespace from both ends.
     *
     * Example:
     *  - "March 2025 (Was half off today)" → "March 2025"
     */
    fun stripParentheticals(input: String): String {
        // The lazy .*? stops at the first closing parenthesis, so "A (b) c (d)" becomes "A c",
        // while nested "x (a (b) c)" becomes "x c)". The dot does not match a newline, so a group
        // spanning lines is left alone.
        val parentheticalRegex = Pattern.compile("""\s*\(.*?\)""")

        val result = parentheticalRegex.matcher(input).replaceAll("")

        // Trim any leading/trailing spaces that might remain
        return result.trim()
    }

    fun showSupportDialog() {
        val builder = AlertDialog.Builder(this) //use "this" for Activity, "requireContext()" for Fragment
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // A missing key yields the empty string, which selects the general message.
        val boughtSku = prefs.getString("supportedSKU", "")

        val message = if (boughtSku == "light_phone")
            getString(R.string.dialog_message_preferences_upgrade_after_seen_purchase_light) else
                getString(R.string.dialog_message_preferences_upgrade_after_seen_purchase)

        builder.setMessage(message)
            .setCancelable(true) //dismisses when user taps outside dialog

        val dialog = builder.create()

        dialog.setOnShowListener(PayDialogShowListener(dialog, this, 3))

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        // On a newly created activity the field is still null, so this builds a new client and
        // starts connecting. The connection outcome is reported to ActivityResultBillingCallback.
        if (billingClient == null || !billingClient!!.isReady) {
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(billingListener)
                .build()

            billingClient!!.startConnection(ActivityResultBillingCallback(27, this))
        }

        selectedOption = findViewById(R.id.tvSelectedOption)
        paymentSlider = findViewById(R.id.seekBarPayment)
        backButton = findViewById(R.id.btnBack)

        paymentSlider.progress = 0
        selectedOption.text = getString(R.string.pay_free)

        backButton.setOnClickListener(PayClickListener(this, 0))

        val paymentSliderView = findViewById<SeekBar>(R.id.seekBarPayment)
        val labelContainer = findViewById<RelativeLayout>(R.id.rlPriceLabels)

        // With the single entry in supportSkus the maximum is 0, so the slider offers only
        // position 0.
        paymentSlider.max = supportSkus.size - 1
        paymentSlider.progress = 0
        // Replaces the pay_free label set above with the SKU id at the slider position, which is
        // "support_symbolic" for position 0.
        selectedOption.text = supportSkus[paymentSlider.progress]

        val colorPrimary = resolveThemeColor(R.attr.colorPrimary)
        // mutate gives this drawable its own state, so the color filter is applied to this thumb
        // and not to other uses of seek_thumb.
        val drawable = resources.getDrawable(R.drawable.seek_thumb, theme).mutate()
        drawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN)
        paymentSlider.thumb = drawable

        // Runs once the slider has been laid out
        paymentSliderView.post(LayoutPostRunnable(this, paymentSliderView, labelContainer, 1))

        paymentSlider.setOnSeekBarChangeListener(OptionSeekBarListener(this, 0))
        selectedOption.setOnClickListener(PayClickListener(this, 1))

        val sponsorTextView = findViewById<TextView>(R.id.tvSponsor)
        sponsorTextView.visibility = View.VISIBLE
        sponsorTextView.text = "?"
        sponsorTextView.setOnClickListener(PayClickListener(this, 2))

        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val hasPurchased = prefs.getBoolean("hasSupported", false)

        val paymentsPrefs = getSharedPreferences("SkuStatusPrefs", MODE_PRIVATE)
        var displayedDialog = false
        // invoke for every SKU in your supportSkus array
        for (sku in supportSkus) {
            val alreadyPurchased = paymentsPrefs.getBoolean(sku, false)
            if (alreadyPurchased) {
                displayedDialog = true
                showSupportDialog()
                break
            }
        }

        if (!displayedDialog) {
            val builder = AlertDialog.Builder(this) //use "this" for Activity, "requireContext()" for Fragment
            val message = getString(R.string.dialog_message_preferences_upgrade_before_purchase)

            builder.setMessage(message)
                .setCancelable(true) //dismisses when user taps outside dialog

            val dialog = builder.create()

            dialog.setOnShowListener(PayDialogShowListener(dialog, this, 2))

            dialog.show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared only if it still names this screen, so a value another screen has already
        // written is left in place.
        if (currentScreen == "PayActivity")
            currentScreen = null
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        currentScreen = "PayActivity"
    }

    fun showBillingError(result: BillingResult) {
        val code = result.responseCode
        // OK and USER_CANCELED produce no toast. Any other code shows debugMessage, and only when
        // that message is non-empty.
        if (code == BillingClient.BillingResponseCode.OK
            || code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // no toast for success or cancellation
        } else {
            val message = result.debugMessage
            if (message.isNotEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
