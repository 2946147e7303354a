/*
 * Walks the paywall, pay and support screens under Robolectric, starting each one with start and
 * then reading toasts, the latest alert dialog's message, the next started activity and the
 * AppPrefs and SkuStatusPrefs preferences. The real client finds no store, so most paths end in an
 * error toast; to reach the others, tests build listener objects by hand and call them with
 * results made by ok and error and with SkuDetails and Purchase objects built from JSON by sku and
 * purchase. Billing work can finish off the main thread and post back, so settle spins the main
 * looper until a condition holds or five seconds pass. No test shares state with another beyond
 * what the preferences hold during its run.
 */
@file:Suppress("DEPRECATION") // SkuDetails is the 7.1.1 API the app uses
package com.belvirio.dumbphonelauncher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.callbacks.BillingSetupListener
import app.menu.BillingListener
import app.menu.SupportBillingListener
import app.purchase.PurchaseResultListener
import app.ui.DialogActionListener
import app.ui.MultiCallback
import app.ui.PayBillingListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.belvirio.dumbphonelauncher.welcome.NoThankYouActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivityPurchase
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import org.robolectric.shadows.ShadowToast

/**
 * Purchases and support on the real billing library. With no store on the machine the client
 * answers BILLING_UNAVAILABLE / SERVICE_DISCONNECTED and the app stays unpaid; the store's own
 * answers are handed to the app's listeners as the library's Purchase and SkuDetails objects.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * A getter, so each use returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Defaults to AppPrefs; tests write through it with commit so values are on disk before a
     * screen reads them.
     */
    private fun prefs(name: String = "AppPrefs") = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * setup runs the activity through create, start and resume; the default intent targets the
     * screen with no extras.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Work handed to Dispatchers.IO comes back on the main looper: idle it until [done] holds. */
    private fun settle(done: () -> Boolean): Boolean {
        // The deadline is five seconds on the monotonic nanoTime clock.
        val end = System.nanoTime() + 5_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // done is checked again on return, so a timeout gives false; tests wrap settle in
            // assertTrue where the condition must hold and ignore the value where they only wait.
            if (done() || System.nanoTime() > end) return done()
            // The short sleep gives background threads time to post before the next idle.
            Thread.sleep(10)
        }
    }

    /**
     * Null when no alert dialog has been shown or it has no message.
     */
    private fun dialogMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    /**
     * The debug message is what the screens show in their error toasts, as in "declined" below.
     */
    private fun error(code: Int, msg: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build()

    /**
     * price_amount_micros is the price in millionths of the currency, so "€4.00" goes with
     * 4_000_000.
     */
    private fun sku(id: String, price: String, micros: Long, title: String) = SkuDetails(
        """{"productId":"$id","type":"inapp","price":"$price","price_amount_micros":$micros,""" +
            """"price_currency_code":"EUR","title":"$title","description":"d"}"""
    )

    /** purchaseState 0 is PURCHASED, 4 PENDING (the store's JSON codes). */
    private fun purchase(id: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
        """{"productId":"$id","purchaseState":$state,"purchaseToken":"t-$id","acknowledged":$acknowledged}""", "sig"
    )

    // ── jobs, as the user reaches them ──────────────────────────────────────────────────────

    @Test
    fun lockedFontOffersUpgradeThatOpensPurchaseOptions() {
        val appearance = start(PreferencesAppearanceActivity::class.java)
        // The appearance screen's font row opens the font screen, which is then started with the
        // very intent it sent.
        appearance.findViewById<View>(R.id.tvTextFont).performClick()
        val opened = shadowOf(appearance).nextStartedActivity
        assertEquals(TextFontActivity::class.java.name, opened.component!!.className)
        val fonts = start(TextFontActivity::class.java, opened)
        fonts.findViewById<View>(R.id.pixels_container).performClick()
        // The pixel font is locked; confirming the upgrade dialog opens the purchase options and
        // finishes the font screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchaseOptionsActivity::class.java.name, shadowOf(fonts).nextStartedActivity.component!!.className)
        assertTrue(fonts.isFinishing)
    }

    @Test
    fun purchaseOptionsWithoutStoreStayUnpaid() {
        val screen = start(PurchaseOptionsActivity::class.java)
        // The new-year reminder shows in January only.
        val january = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) == java.util.Calendar.JANUARY
        assertEquals(january, dialogMessage() == app.getString(R.string.dialog_january_reminder))
        // Waits for the billing setup result to arrive as a toast.
        settle { toast() != null }
        // BILLING_UNAVAILABLE is code 3, which the screen words as an unsupported version.
        assertEquals("Billing Setup Error. Billing API version is not supported.", toast())
        // Without prices the monthly label reads price_unknown.
        assertEquals(app.getString(R.string.price_unknown), screen.findViewById<TextView>(R.id.monthly_price).text)
        // No prices came, so a plan button starts nothing.
        ShadowToast.reset()
        screen.findViewById<View>(R.id.buttonMonthly).performClick()
        assertNull(toast())
        assertFalse(prefs().contains("hasPurchased"))
        // The "?" shows the upgrade dialog; Back is held on this screen.
        screen.findViewById<View>(R.id.buttonWhy).performClick()
        assertEquals(app.getString(R.string.dialog_upgrade_message), dialogMessage())
        // A back press does not finish this screen.
        screen.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun noThankYouLeadsToUsageStatsHomeOrBackToPlans() {
        val plans = start(PurchaseOptionsActivity::class.java)
        // The "no, remember" button leads to NoThankYouActivity, whose three controls are checked
        // in turn below.
        plans.findViewById<View>(R.id.buttonNoRemember).performClick()
        val opened = shadowOf(plans).nextStartedActivity
        assertEquals(NoThankYouActivity::class.java.name, opened.component!!.className)
        val screen = start(NoThankYouActivity::class.java, opened)
        fun next() = shadowOf(screen).nextStartedActivity
        screen.findViewById<View>(R.id.openUsageStatsSettings).performClick()
        assertEquals(UsageStatsActivity::class.java.name, next().component!!.className)
        screen.findViewById<View>(R.id.buyFullVersion).performClick()
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        screen.findViewById<View>(R.id.bottomRelativeLayout).performClick()
        val back = next()
        assertEquals(PurchaseOptionsActivity::class.java.name, back.component!!.className)
        // The default of true means this passes only if the extra is present and false, so the
        // upgrade dialog is not shown on return.
        assertFalse(back.getBooleanExtra("SHOW_UPGRADE_DIALOG", true))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun welcomePurchaseSwitchesBetweenYearlyAndOneTime() {
        val screen = start(WelcomeActivityPurchase::class.java)
        val then = screen.findViewById<TextView>(R.id.thenText)
        val renew = screen.findViewById<CheckBox>(R.id.autoRenewalCheckBox)
        // The yearly plan starts selected with auto-renewal checked.
        assertEquals("then only 19.99 per year", then.text)
        assertTrue(renew.isChecked)
        // The one-time option hides the renewal box and changes the price line.
        screen.findViewById<RadioButton>(R.id.oneTimeOption).performClick()
        assertEquals(View.GONE, renew.visibility)
        assertEquals("then only 24.99 once", then.text)
        screen.findViewById<RadioButton>(R.id.yearlyOption).performClick()
        assertEquals(View.VISIBLE, renew.visibility)
        // Unchecking renewal changes the yearly line to "for one year" and stores
        // AutoRenewalEnabled as false.
        renew.performClick()
        assertEquals("then only 19.99 for one year", then.text)
        assertFalse(prefs().getBoolean("AutoRenewalEnabled", true))
        // The choice is restored when the screen comes back.
        assertFalse(start(WelcomeActivityPurchase::class.java).findViewById<CheckBox>(R.id.autoRenewalCheckBox).isChecked)
    }

    @Test
    fun payScreenWithoutStoreShowsItsOptionAndNoPrices() {
        val screen = start(PayActivity::class.java)
        // The pay screen greets with this dialog before any purchase.
        assertEquals(app.getString(R.string.dialog_message_preferences_upgrade_before_purchase), dialogMessage())
        // Before prices arrive, the option shows the raw product id.
        assertEquals("support_symbolic", screen.selectedOption.text)
        settle { toast() != null }
        // The price labels sit under the slider steps once it is laid out.
        val labels = screen.findViewById<RelativeLayout>(R.id.rlPriceLabels)
        assertEquals("1", (labels.getChildAt(0) as TextView).text)
        screen.findViewById<View>(R.id.tvSponsor).performClick()
        // The sponsor link answers with no_status_access.
        assertEquals(app.getString(R.string.no_status_access), dialogMessage())
        // Tapping the option asks the store for it; without a store the screen says so.
        ShadowToast.reset()
        screen.selectedOption.performClick()
        settle { toast() != null }
        assertEquals("Failed to initiate purchase", toast())
        // The slider stays enabled after the failure, so another amount can be tried.
        assertTrue(screen.paymentSlider.isEnabled)
        // The failed attempt leaves hasSupported unset.
        assertFalse(prefs().contains("hasSupported"))
        screen.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun supportScreenWithoutStoreShowsItsOptions() {
        val screen = start(SupportActivity::class.java)
        assertEquals(app.getString(R.string.ptut), dialogMessage())
        // A max of 1 gives two slider steps, 0 and 1.
        assertEquals(1, screen.paymentSlider.max)
        settle { toast() != null }
        screen.findViewById<View>(R.id.settingQIcon).performClick()
        // The help icon explains that a purchase activates the feature.
        assertEquals(app.getString(R.string.make_purchase_to_activate), dialogMessage())
        ShadowToast.reset()
        screen.selectedOption.performClick()
        settle { toast() != null }
        assertEquals("Failed to initiate purchase", toast())
        assertFalse(prefs().contains("hasSupported"))
    }

    @Test
    fun januaryReminderOpensSingleSupportScreen() {
        val plans = start(PurchaseOptionsActivity::class.java)
        // The reminder's OK button (shown on the plans screen in January).
        DialogActionListener(6, plans).onClick(AlertDialog.Builder(plans).create(), AlertDialog.BUTTON_POSITIVE)
        val next = shadowOf(plans).nextStartedActivity
        assertEquals(SupportActivity1::class.java.name, next.component!!.className)
        val screen = start(SupportActivity1::class.java, next)
        // The single support screen opens with a prompt to slide and choose.
        assertEquals(app.getString(R.string.slidetochooose), screen.selectedOption.text)
        settle { toast() != null }
        screen.findViewById<View>(R.id.settingQIcon).performClick()
        // Without support recorded, the help icon reports the user as inactive.
        assertEquals(app.getString(R.string.support_user_inactive), dialogMessage())
        ShadowToast.reset()
        screen.selectedOption.performClick()
        settle { toast() != null }
        assertEquals("Failed to initiate purchase", toast())
    }

    // ── rules and error paths ──────────────────────────────────────────────────────────────

    @Test
    fun storeSetupAnswersOnPlansScreen() {
        val screen = start(PurchaseOptionsActivity::class.java)
        val setup = BillingSetupListener(7, screen)
        // Each setup code gets its own wording; ERROR appends the debug message, so "boom" gives
        // "Billing Setup Error. Error: boom".
        setup.onBillingSetupFinished(error(BillingResponseCode.ITEM_UNAVAILABLE, ""))
        assertEquals("Billing Setup Error. Requested product is not available.", toast())
        setup.onBillingSetupFinished(error(BillingResponseCode.ERROR, "boom"))
        assertEquals("Billing Setup Error. Error: boom", toast())
        // A connection that then returns no product at all says so.
        ShadowToast.reset()
        // A successful setup that then finds no product shows remote_said_no and leaves an empty
        // list.
        setup.onBillingSetupFinished(ok())
        settle { toast() != null }
        assertEquals(app.getString(R.string.remote_said_no), toast())
        assertNull(screen.skuDetailsList!!.firstOrNull())
    }

    @Test
    fun planButtonsBuyOnlyAKnownSku() {
        val screen = start(PurchaseOptionsActivity::class.java)
        // The list is set directly so only the monthly plan is known.
        screen.skuDetailsList = arrayListOf(sku("monthly_subscription", "€4.00", 4_000_000, "Monthly"))
        ShadowToast.reset()
        // The yearly product is not in the list, so the button only shows error_try_tomorrow.
        screen.findViewById<View>(R.id.buttonYearly).performClick()
        assertEquals(app.getString(R.string.error_try_tomorrow), toast())
        ShadowToast.reset()
        screen.findViewById<View>(R.id.buttonMonthly).performClick()
        // The flow starts for the monthly plan; the store is gone and says so.
        assertTrue(settle { toast() != null })
        assertFalse(prefs().contains("hasPurchased"))
        // trimCents drops only a ".00" ending: "€4.00" becomes "€4" and "€4.50" stays as it is.
        assertEquals("€4", PurchaseOptionsActivity.trimCents(screen, "€4.00"))
        assertEquals("€4.50", PurchaseOptionsActivity.trimCents(screen, "€4.50"))
    }

    @Test
    fun plansScreenRecordsOnlyACompletedPurchase() {
        val screen = start(PurchaseOptionsActivity::class.java)
        val listener = PurchaseResultListener(screen)
        ShadowToast.reset()
        // A pending purchase (state 4), an already acknowledged one and a user cancel record
        // nothing, and none of them toasts.
        listener.onPurchasesUpdated(ok(), mutableListOf(purchase("lifetime_access", state = 4)))
        listener.onPurchasesUpdated(ok(), mutableListOf(purchase("lifetime_access", acknowledged = true)))
        listener.onPurchasesUpdated(error(BillingResponseCode.USER_CANCELED, "cancelled"), null)
        assertFalse(prefs().contains("hasPurchased"))
        assertNull(toast())
        // Other errors show their debug message.
        listener.onPurchasesUpdated(error(BillingResponseCode.ERROR, "declined"), null)
        assertEquals("declined", toast())
        // A completed purchase is recorded and sent for acknowledgement; the store is gone, so
        // the acknowledgement fails and asks for a restart.
        listener.onPurchasesUpdated(ok(), mutableListOf(purchase("lifetime_access")))
        assertTrue(prefs().getBoolean("hasPurchased", false))
        // Recording the purchase also turns ads off.
        assertFalse(prefs().getBoolean("AdsEnabled", true))
        // Waits until the toast changes from "declined", meaning the acknowledgement answer has
        // arrived.
        settle { toast() != "declined" }
        assertTrue(toast().startsWith("The purchase could not be confirmed"))
        // A successful acknowledgement opens MainActivity and finishes the plans screen.
        listener.onAcknowledgePurchaseResponse(ok())
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun ratingPromptComesAWeekAfterTheRecordedPurchase() {
        // Recording the purchase also stores PurchaseTimestamp, which the prompt's timing is read
        // from.
        PurchaseResultListener(start(PurchaseOptionsActivity::class.java))
            .onPurchasesUpdated(ok(), mutableListOf(purchase("lifetime_access")))
        fun prompt() = start(PreferencesActivity::class.java).findViewById<View>(R.id.fragContainer).visibility
        // Right after purchase the rating prompt stays invisible.
        assertEquals(View.INVISIBLE, prompt())
        // 8 days later (the app reads the wall clock)
        prefs().edit().putLong("PurchaseTimestamp", prefs().getLong("PurchaseTimestamp", 0) - Duration.ofDays(8).toMillis()).commit()
        assertEquals(View.VISIBLE, prompt())
    }

    @Test
    fun payScreenShowsStorePricesAndRecordsSupport() {
        val pay = start(PayActivity::class.java)
        val list = mutableListOf(
            sku("support_symbolic", "€1.00", 1_000_000, "Symbolic support (Dumbphone)"),
            sku("support_big", "€5.00", 5_000_000, "Generous support (Dumbphone)")
        )
        // Two products give the slider steps 0 and 1, so max becomes 1.
        PayBillingListener(pay, 0).onSkuDetailsResponse(ok(), list)
        settle { pay.paymentSlider.max == 1 }
        // The follow-up query finds no store and the option asks to slide again.
        assertTrue(settle { pay.selectedOption.text == app.getString(R.string.slide_to_confirm) })
        pay.paymentSlider.progress = 1
        // Moving the slider to step 1 changes the option to choose_amount.
        assertEquals(app.getString(R.string.choose_amount), pay.selectedOption.text)
        pay.paymentSlider.progress = 0
        // With the store's list the dearest option shows, without its note and its zero cents.
        val found = Ref.BooleanRef()
        // found is a shared flag the callback sets once it has shown an option; settle below waits
        // on it.
        MultiCallback(2, found, pay).onSkuDetailsResponse(ok(), list)
        assertTrue(settle { found.element })
        // "Generous support (Dumbphone)" at "€5.00" shows as "Generous support\n€5".
        assertEquals("Generous support\n€5", pay.selectedOption.text)
        // An error with no list puts the option back to slide_to_confirm.
        MultiCallback(2, found, pay).onSkuDetailsResponse(error(BillingResponseCode.ERROR, ""), null)
        assertTrue(settle { pay.selectedOption.text == app.getString(R.string.slide_to_confirm) })
        // Purchase errors are shown, a cancel is not.
        ShadowToast.reset()
        PayBillingListener(pay, 0).onPurchasesUpdated(error(BillingResponseCode.USER_CANCELED, "cancelled"), null)
        assertNull(toast())
        PayBillingListener(pay, 0).onPurchasesUpdated(error(BillingResponseCode.ERROR, "declined"), null)
        assertEquals("declined", toast())
        // An acknowledged unknown product is stored but is no support; a support product thanks.
        MultiCallback(pay, purchase("other"), 1).onAcknowledgePurchaseResponse(ok())
        // Every acknowledged product id is marked true in SkuStatusPrefs.
        assertTrue(prefs("SkuStatusPrefs").getBoolean("other", false))
        assertFalse(prefs().contains("hasSupported"))
        MultiCallback(pay, purchase("support_symbolic"), 1).onAcknowledgePurchaseResponse(ok())
        assertTrue(prefs().getBoolean("hasSupported", false))
        assertEquals("support_symbolic", prefs().getString("supportedSKU", null))
        assertEquals(app.getString(R.string.dialog_message_preferences_upgrade_after_seen_purchase), dialogMessage())
        // Support never grants the premium hasPurchased flag.
        assertFalse(prefs().contains("hasPurchased"))
        // Coming back, the screen thanks at once.
        start(PayActivity::class.java)
        assertEquals(app.getString(R.string.dialog_message_preferences_upgrade_after_seen_purchase), dialogMessage())
    }

    @Test
    fun supportScreensShowStorePricesAndRecordSupport() {
        val support = start(SupportActivity::class.java)
        val list = mutableListOf(
            sku("support_slight", "€3.00", 3_000_000, "Slight support (Dumbphone)"),
            sku("support_symbolic", "€1.00", 1_000_000, "Symbolic support (Dumbphone)")
        )
        // On the support screen the same kind of answer ends with the option reading
        // no_connection.
        BillingListener(support, 2).onSkuDetailsResponse(ok(), list)
        assertTrue(settle { support.selectedOption.text == app.getString(R.string.no_connection) })
        val found = Ref.BooleanRef()
        MultiCallback(5, found, support).onSkuDetailsResponse(ok(), list)
        assertTrue(settle { found.element })
        // Here the option shown is Symbolic support at €1, not the dearest in the list.
        assertEquals("Symbolic support\n€1", support.selectedOption.text)
        // Acknowledging support_slight stores it as supportedSKU and thanks with the supported
        // dialog.
        MultiCallback(support, purchase("support_slight"), 4).onAcknowledgePurchaseResponse(ok())
        assertEquals("support_slight", prefs().getString("supportedSKU", null))
        assertEquals(app.getString(R.string.supported), dialogMessage())
        // A dropped connection is told only while this screen is in front.
        BillingSetupListener(3, support).onBillingServiceDisconnected()
        assertEquals("Billing Service Disconnected", toast())

        val single = start(SupportActivity1::class.java)
        SupportBillingListener(single, 2).onSkuDetailsResponse(ok(), list)
        // The single support screen shows protectit_protected and, with two products, a slider max
        // of 1.
        assertTrue(settle { single.selectedOption.text == app.getString(R.string.protectit_protected) })
        assertEquals(1, single.paymentSlider.max)
        MultiCallback(7, found, single).onSkuDetailsResponse(ok(), list)
        // Its option then shows Slight support at €3.
        assertTrue(settle { single.selectedOption.text == "Slight support\n€3" })
        ShadowToast.reset()
        SupportBillingListener(single, 2).onPurchasesUpdated(error(BillingResponseCode.ERROR, "declined"), null)
        assertEquals("declined", toast())
        MultiCallback(single, purchase("support_symbolic"), 6).onAcknowledgePurchaseResponse(ok())
        // Acknowledged support turns its message to support_user_active.
        assertEquals(app.getString(R.string.support_user_active), dialogMessage())
        assertFalse(prefs().contains("hasPurchased"))
    }

    @Test
    fun homeAcknowledgesAndRecordsThePremiumPurchase() {
        val home = start(MainActivity::class.java)
        // An acknowledged purchase is marked in SkuStatusPrefs; a pending one (state 4) is not.
        home.handlePurchase(purchase("lifetime_access", acknowledged = true))
        assertTrue(prefs("SkuStatusPrefs").getBoolean("lifetime_access", false))
        home.handlePurchase(purchase("pending_item", state = 4))
        assertFalse(prefs("SkuStatusPrefs").contains("pending_item"))
        val acknowledged = MultiCallback(home, purchase("lifetime_access"), 0)
        // A failed acknowledgement leaves hasPurchased false; a successful one thanks and sets it.
        acknowledged.onAcknowledgePurchaseResponse(error(BillingResponseCode.ERROR, "x"))
        assertFalse(prefs().getBoolean("hasPurchased", false))
        acknowledged.onAcknowledgePurchaseResponse(ok())
        assertEquals(app.getString(R.string.purchase_thank_you), toast())
        assertTrue(prefs().getBoolean("hasPurchased", false))
    }

    @Test
    fun usageStatsLinkWaitsForTheFirstWeek() {
        // A trial that starts now keeps the link dimmed to half alpha, and tapping it explains
        // that it is too soon.
        prefs().edit().putLong("TrialStartTime", System.currentTimeMillis()).commit()
        val screen = start(NoThankYouActivity::class.java)
        val link = screen.findViewById<TextView>(R.id.tryForAWeek)
        assertEquals(0.5f, link.alpha)
        link.performClick()
        assertEquals(app.getString(R.string.usage_stats_too_soon), dialogMessage())
        // A start time 30 days before the epoch (-2_592_000_000 ms) lies more than a week in the
        // past, so the link opens usage stats.
        prefs().edit().putLong("TrialStartTime", -30L * 24 * 60 * 60 * 1000).commit()
        val later = start(NoThankYouActivity::class.java)
        later.findViewById<View>(R.id.tryForAWeek).performClick()
        val next = shadowOf(later).nextStartedActivity
        assertEquals(UsageStatsActivity::class.java.name, next.component!!.className)
        // The extra tells the usage stats screen which screen opened it.
        assertEquals("NoThankYouActivity", next.getStringExtra("comingFrom"))
    }
}
