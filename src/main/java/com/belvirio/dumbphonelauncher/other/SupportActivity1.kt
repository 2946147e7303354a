/*
 * A one-product variant of the support screen. It builds and connects a BillingClient that reports
 * purchase updates to a SupportBillingListener. It wires the back button, amount text and help
 * icon to SupportOptionClickListener instances. Unlike SupportActivity, it sets no slider range,
 * listener or thumb and shows no dialog on start, so the amount text keeps its prompt string.
 * onResume and onPause keep ScreenState.currentScreen in step under the name SupportActivity1.
 */
package com.belvirio.dumbphonelauncher.other

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import app.callbacks.BillingSetupListener
import app.state.ScreenState.currentScreen
import app.menu.SupportBillingListener
import app.menu.SupportOptionClickListener
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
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

class SupportActivity1 : BaseThemedActivity() {

    var billingClient: BillingClient? = null
    val pendingSkus = HashSet<String>()

    /**
     * Holds a single product id.
     */
    val supportSkus = arrayOf("support_symbolic")
    lateinit var paymentSlider: SeekBar
    lateinit var selectedOption: TextView
    lateinit var backButton: Button

    val billingListener: SupportBillingListener = SupportBillingListener(this, 0)

    /**
     * Strips only a literal ".00" suffix: "1.00" becomes "1", while "1.50" is unchanged.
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
        // Removes each parenthesised group together with the whitespace before it, then trims both
        // ends.
        val pattern = Pattern.compile("\\s*\\(.*?\\)")
        val cleaned = pattern.matcher(title).replaceAll("")
        return cleaned.trim()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supporting0)

        // A client is built only when none exists or the current one is not connected; the
        // connection result arrives asynchronously at the setup listener.
        if (billingClient == null || !billingClient!!.isReady) {
            val builder = BillingClient.newBuilder(this)
            builder.enablePendingPurchases()
            builder.setListener(billingListener)
            billingClient = builder.build()
            // BillingSetupListener(4, this) here, where SupportActivity uses 3.
            billingClient?.startConnection(BillingSetupListener(4, this))
        }

        selectedOption = findViewById(R.id.payAmountTxt)
        paymentSlider = findViewById(R.id.paymentSlider)
        backButton = findViewById(R.id.buttonBack)

        paymentSlider.progress = 0
        selectedOption.text = getString(R.string.slidetochooose)

        backButton.setOnClickListener(SupportOptionClickListener(this, 0))

        val seekBar: SeekBar = findViewById(R.id.paymentSlider)
        val relativeLayout: RelativeLayout = findViewById(R.id.sliderAmountLayout2)

        selectedOption.setOnClickListener(SupportOptionClickListener(this, 1))
        val helpQIcon: TextView = findViewById(R.id.settingQIcon)
        helpQIcon.visibility = View.VISIBLE
        helpQIcon.text = "?"
        helpQIcon.setOnClickListener(SupportOptionClickListener(this, 2))
    }

    override fun onPause() {
        super.onPause()
        // Clears the shared name only while it still names this screen.
        if (currentScreen == "SupportActivity1") {
            currentScreen = null
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        currentScreen = "SupportActivity1"
    }

    /**
     * OK and USER_CANCELED show nothing. Other codes toast the billing library's debug message,
     * and only when that message is non-empty.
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
