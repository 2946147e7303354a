/*
 * Shows a support screen where a seek bar steps through product ids and Google Play Billing
 * handles purchases. onCreate builds and connects a BillingClient that reports purchase updates to
 * billingListener. It wires the slider, amount text, back button and help icon to listener
 * objects. It then checks SkuStatusPrefs: if any id in supportSkus is stored as true, it shows a
 * thank-you dialog instead of the introductory one. onResume sets ScreenState.currentScreen to
 * this screen's name, and onPause clears it only if it still holds that name.
 */
package com.belvirio.dumbphonelauncher.other

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import app.callbacks.BillingSetupListener
import app.menu.BillingListener
import app.menu.DialogShowListener
import app.menu.SupportClickListener
import app.state.ScreenState
import app.tasks.ActivityHelper
import app.tasks.LayoutPostRunnable
import app.ui.BaseThemedActivity
import app.ui.OptionSeekBarListener
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import com.belvirio.dumbphonelauncher.R
import java.util.regex.Pattern

class SupportActivity : BaseThemedActivity() {

    var billingClient: BillingClient? = null
    val pendingSkus = HashSet<String>()
    /**
     * Product ids in slider order: the seek bar's max is size - 1, so with two ids progress 0
     * selects the first and progress 1 the second.
     */
    val supportSkus = arrayOf("support_symbolic", "support_slight")
    lateinit var paymentSlider: SeekBar
    lateinit var selectedOption: TextView
    lateinit var backButton: Button

    /**
     * Given to the BillingClient builder as its purchases-updated listener.
     */
    val billingListener: BillingListener = BillingListener(this, 0)

    /**
     * Strips only a literal ".00" suffix: "3.00" becomes "3", while "3.50" and "3,00" stay as they
     * are.
     */
    fun removeTrailingZeros(price: String): String {
        var result = price
        if (result.endsWith(".00")) {
            result = result.substring(0, result.length - 3)
        }
        return result
    }

    // Drops every parenthesised part, e.g. "Name (App)" -> "Name"
    fun removeParentheses(title: String): String {
        // The lazy .*? stops at the first ")", so "A (x) B (y)" becomes "A B". Nested "(a(b))"
        // leaves a stray ")".
        val pattern = Pattern.compile("\\s*\\(.*?\\)")
        val cleaned = pattern.matcher(title).replaceAll("")
        return cleaned.trim()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supporting_6)

        // A client is built only when none exists or the current one is not connected.
        // enablePendingPurchases lets purchases that complete later still reach the listener.
        if (billingClient == null || !billingClient!!.isReady) {
            val builder = BillingClient.newBuilder(this)
            builder.enablePendingPurchases()
            builder.setListener(billingListener)
            billingClient = builder.build()
            // startConnection is asynchronous and reports to the setup listener, so the code below
            // cannot assume the client is ready.
            billingClient?.startConnection(BillingSetupListener(3, this))
        }

        selectedOption = findViewById(R.id.payAmountTxt)
        paymentSlider = findViewById(R.id.paymentSlider)
        backButton = findViewById(R.id.buttonBack)

        paymentSlider.progress = 0
        selectedOption.text = getString(R.string.slidetochooose)

        backButton.setOnClickListener(SupportClickListener(this, 0))
        val seekBar: SeekBar = findViewById(R.id.paymentSlider)
        val relativeLayout: RelativeLayout = findViewById(R.id.sliderAmountLayout2)

        // Sets the range from supportSkus and replaces the prompt text set above with the first
        // product id; two ids give max 1.
        seekBar.max = supportSkus.size - 1
        seekBar.progress = 0
        selectedOption.text = supportSkus[seekBar.progress]

        val primaryColor = resolveThemeColor(R.attr.colorPrimary)
        // mutate() gives this thumb its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        val drawable = resources.getDrawable(R.drawable.image_for_seekbar_round, theme).mutate()
        drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        seekBar.thumb = drawable
        // Posted to the seek bar's message queue, so it runs after onCreate returns rather than
        // inside it.
        seekBar.post(LayoutPostRunnable(this, seekBar, relativeLayout, 2))

        paymentSlider.setOnSeekBarChangeListener(OptionSeekBarListener(this, 1))

        selectedOption.setOnClickListener(SupportClickListener(this, 1))
        val helpQIcon: TextView = findViewById(R.id.settingQIcon)
        helpQIcon.visibility = View.VISIBLE
        helpQIcon.text = "?"
        helpQIcon.setOnClickListener(SupportClickListener(this, 2))

        // The value is read but not used
        getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("hasSupported", false)

        val prefs = getSharedPreferences("SkuStatusPrefs", MODE_PRIVATE)
        // any() stops at the first id stored as true. With no stored keys every lookup defaults to
        // false, and the intro dialog is shown.
        val isAlreadyDonated = supportSkus.any { sku ->
            prefs.getBoolean(sku, false)
        }

        if(isAlreadyDonated){
            showSupportDialog()
            // Returning here leaves only the thank-you dialog on screen.
            return
        }

        var alertDialog = AlertDialog.Builder(this)
        val message = getString(R.string.ptut)

        alertDialog.setMessage(message)
            .setCancelable(true)
        var dialog = alertDialog.create()
        dialog.setOnShowListener(DialogShowListener(dialog, this, 3))
        dialog.show()
    }

    @SuppressLint("NewApi")
    override fun onPause() {
        super.onPause()
        // Clears the shared name only while it still names this screen.
        if (ScreenState.currentScreen == "SupportActivity") {
            ScreenState.currentScreen = null
        }
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        ScreenState.currentScreen = "SupportActivity"
    }

    /**
     * Picks the text by the supportedSKU stored in AppPrefs: "light_phone" selects one message,
     * and anything else, including a missing key, selects the general one.
     */
    fun showSupportDialog() {
        val supportedSku = getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("supportedSKU", "")
        val alertDialog = AlertDialog.Builder(this)
        val message = if (supportedSku == "light_phone") getString(R.string.iguudidsupport) else getString(R.string.supported)
        alertDialog.setMessage(message)
            .setCancelable(true)
        val dialog = alertDialog.create()
        dialog.setOnShowListener(DialogShowListener(dialog, this, 2))
        dialog.show()
    }

    /**
     * OK and USER_CANCELED show nothing. Any other code toasts the billing library's debug
     * message, and stays silent when that message is empty.
     */
    fun showBillingError(result: BillingResult) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> return  // nothing
            BillingClient.BillingResponseCode.USER_CANCELED -> return  // user backed out
            else -> {
                val debugMessage = result.debugMessage
                if (debugMessage.isNotEmpty()) {
                    Toast.makeText(
                        this,
                        debugMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
