/*
 * Drives the launcher's settings screens under Robolectric: it builds each activity through a full
 * lifecycle, clicks or touches its views, and checks the intent it starts next, the dialog it
 * shows, or the value it writes to shared preferences. Every private helper that interacts with
 * the UI idles the main looper afterwards, so posted work and dialog callbacks have run before any
 * assertion. Gated features are exercised twice. First the test sees the dialog while unpaid or
 * too early. Then it writes "hasPurchased" or back-dates a stored timestamp and starts a fresh
 * instance to see the change take effect. No test clears preferences itself, so each test starts
 * from the state of the application Robolectric builds for it.
 */
package com.belvirio.dumbphonelauncher

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.Switch
import android.widget.TextView
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.menu.*
import com.belvirio.dumbphonelauncher.notification.NotificationFilterService
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The settings screens, reached from the slot menu's settings icon. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The Robolectric application. Every activity intent, preference file, package manager and
     * content resolver in these tests comes from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the application again. Writes in the tests use commit(), which
     * applies the change before the next activity reads it.
     */
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Shadow of the main looper. idle() runs everything already due, and idleFor() moves the
     * simulated clock forward so delayed posts and hold timers fire.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Builds the activity from an explicit intent and runs setup() to bring it to resumed. It then
     * idles so anything posted during startup, such as a first-launch dialog, is already showing.
     * It returns the controller so a test can later pause and resume the same instance.
     */
    private fun <T : Activity> ctl(cls: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(app, cls)).setup().also { looper.idle() }
    private fun <T : Activity> start(cls: Class<T>): T = ctl(cls).get()
    /**
     * A missing view id makes findViewById return null, and the test then fails with a null
     * pointer exception instead of silently doing nothing.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); looper.idle() }
    /**
     * Pops the oldest queued launch from the activity's shadow, so consecutive calls see
     * consecutive launches. With nothing queued the non-null return type throws, which is why
     * assertions that expect no launch read the shadow directly.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Explicit intents report their class name and implicit ones their action. This lets one
     * string comparison cover app screens and system settings screens such as
     * Settings.ACTION_SETTINGS.
     */
    private fun target(a: Activity): String? = next(a).let { it.component?.className ?: it.action }
    /**
     * The most recent dialog shown anywhere in the process, not tied to one activity. If nothing
     * new was shown, the earlier dialog is returned again, and one test relies on exactly that.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun message(): String = shadowOf(dialog()).message.toString()
    /**
     * which is one of the AlertDialog.BUTTON_* constants. The click goes to the latest dialog and
     * the looper is idled so any dialog it chains is already showing.
     */
    private fun button(which: Int) { dialog().getButton(which).performClick(); looper.idle() }
    /**
     * paid(false) writes an explicit false rather than removing the key.
     */
    private fun paid(v: Boolean = true) = prefs.edit().putBoolean("hasPurchased", v).commit()
    /**
     * Dispatches a raw touch at (1, 1) so the view's touch handling sees separate down and up
     * events, which performClick would bypass. Holds are built from a down event, time passing on
     * the looper, then an up event.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    @Test
    fun settingsIconOfSlotMenuOpensSettings() {
        val menu = start(MiddleMenuActivity::class.java)
        // Nothing has recorded a recent settings page in this test, so the icon leads to the hub.
        click(menu, R.id.add_icon)
        assertEquals(DumbphoneSettingsActivity::class.java.name, target(menu))
    }

    @Test
    fun settingsIconReopensTheLastSettingsScreenForTwentySeconds() {
        // Choosing a text size records lastSettingPage and sets timerExpiryTime in the future, and
        // the icon click below reads both.
        click(start(TextSizeActivity::class.java), R.id.giga_container)
        val menu = start(MiddleMenuActivity::class.java)
        click(menu, R.id.add_icon)
        assertEquals(TextSizeActivity::class.java.name, target(menu))
        // 21 s later (the app reads the wall clock)
        prefs.edit().putLong("timerExpiryTime", prefs.getLong("timerExpiryTime", 0) - 21_000).commit()
        // lastSettingPage is still stored, so only the moved expiry decides that the icon now
        // falls back to the hub.
        click(menu, R.id.add_icon)
        assertEquals(DumbphoneSettingsActivity::class.java.name, target(menu))
    }

    @Test
    fun settingsMenuRowsOpenTheirScreens() {
        // Map iteration follows insertion order, and each click queues exactly one launch that
        // target() consumes at once, so every row is checked against its own launch.
        val rows = mapOf(
            R.id.tvActionsTemplates to HelpActivity::class.java.name,
            R.id.tvPreferencesAppearance to TipsActivity::class.java.name,
            R.id.tvActivity to PreferencesActivity::class.java.name,
            R.id.tvHelp to Settings.ACTION_SETTINGS,
        )
        val a = start(DumbphoneSettingsActivity::class.java)
        for ((id, expected) in rows) { click(a, id); assertEquals(expected, target(a)) }
        // rlPay behaves as back here: it starts the slot menu and finishes the hub.
        click(a, R.id.rlPay)
        assertEquals(MiddleMenuActivity::class.java.name, target(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun screenTimeOpensOnlyAfterAWeek() {
        // Three days into the week, so the screen-time row is gated.
        prefs.edit().putLong("TrialStartTime", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit()
        val early = start(DumbphoneSettingsActivity::class.java)
        // The gated row is dimmed to half opacity, not disabled, so a tap still reaches its
        // handler and produces the dialog.
        assertEquals(0.5f, early.findViewById<View>(R.id.tvPreferences).alpha)
        click(early, R.id.tvPreferences)
        assertEquals(app.getString(R.string.usage_stats_too_soon), message())
        // The shadow is read directly because next() would throw on an empty queue.
        assertNull(shadowOf(early).nextStartedActivity)

        // A new hub instance is started so its creation reads the eight-day-old timestamp.
        prefs.edit().putLong("TrialStartTime", System.currentTimeMillis() - Duration.ofDays(8).toMillis()).commit()
        val later = start(DumbphoneSettingsActivity::class.java)
        click(later, R.id.tvPreferences)
        assertEquals(UsageStatsActivity::class.java.name, target(later))
    }

    @Test
    fun aNewUsersWeekStartsAtTheWelcome() {
        val welcome = start(WelcomeActivity::class.java)
        // Two taps on the welcome button walk the new-user setup. The test writes no
        // TrialStartTime before checking the hub's gating.
        repeat(2) { click(welcome, R.id.setDefaultButton) }
        val menu = start(MiddleMenuActivity::class.java)
        click(menu, R.id.add_icon)
        // The hub is built from the exact intent the slot menu queued, so anything that intent
        // carries reaches it. start() would use a bare intent instead.
        val hub = Robolectric.buildActivity(DumbphoneSettingsActivity::class.java, next(menu)).setup().get()
        assertEquals(0.5f, hub.findViewById<View>(R.id.tvPreferences).alpha)
        click(hub, R.id.tvPreferences)
        assertEquals(app.getString(R.string.usage_stats_too_soon), message())
        // 8 days later (the app reads the wall clock)
        prefs.edit().putLong("TrialStartTime", prefs.getLong("TrialStartTime", 0) - Duration.ofDays(8).toMillis()).commit()
        val later = start(DumbphoneSettingsActivity::class.java)
        click(later, R.id.tvPreferences)
        assertEquals(UsageStatsActivity::class.java.name, target(later))
    }

    @Test
    fun dumbModeTakesTwoTaps() {
        val a = start(DumbphoneSettingsActivity::class.java)
        // The first tap only swaps the row's text for the warning and stores nothing, as the next
        // two assertions check.
        click(a, R.id.tvSettings)
        assertEquals(app.getString(R.string.dumb_mode_warning), a.findViewById<TextView>(R.id.tvSettings).text)
        assertFalse(prefs.getBoolean("isDumbMode", false))
        // The second tap stores the mode and launches MainActivity with a flag extra, so the main
        // screen can tell the mode was just turned on.
        click(a, R.id.tvSettings)
        assertTrue(prefs.getBoolean("isDumbMode", false))
        val main = next(a)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(main.getBooleanExtra("dumbModeJustActivated", false))
    }

    @Test
    fun helpGroupsExpandOneAtATimeAndOpenSettings() {
        val menu = start(DumbphoneSettingsActivity::class.java)
        // Robolectric records the started intent but does not run the next activity, so
        // HelpActivity is built separately below.
        click(menu, R.id.tvActionsTemplates)
        val a = start(HelpActivity::class.java)
        val list = a.findViewById<ExpandableListView>(R.id.expandableListView)
        // The test is tied to this exact title text. titles and detailsByTitle are read straight
        // from the activity.
        val dumber = a.titles.indexOf("How to: Go even dumber")
        // After both expands only the second group stays open, which shows that expanding one
        // group collapses the others.
        list.expandGroup(0); list.expandGroup(dumber)
        assertFalse(list.isGroupExpanded(0))
        assertTrue(list.isGroupExpanded(dumber))
        // The first detail item of that group carries an action lambda, and the test invokes it
        // directly instead of tapping the row.
        val item = a.detailsByTitle[a.titles[dumber]]!![0]
        // A settings activity answering ACTION_SETTINGS with the default category is registered in
        // the shadow package manager, so the intent resolves before the item's action runs.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "Settings"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.android.settings", "Settings"),
            android.content.IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        item.action!!.invoke()
        assertEquals(Settings.ACTION_SETTINGS, target(a))
        // The help screen's back button leads to the hub rather than just finishing.
        click(a, R.id.btnHelpBack)
        assertEquals(DumbphoneSettingsActivity::class.java.name, target(a))
    }

    @Test
    fun tipsOpenSystemSettingsAndBackCloses() {
        val a = start(TipsActivity::class.java)
        val list = a.findViewById<ExpandableListView>(R.id.expandableListView)
        // Group 3 is the one whose single tip is checked below.
        list.expandGroup(3)
        // An ExpandableListView creates child rows only during layout, so without this measure and
        // layout pass childCount would be 0 and no tip text would be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // single() requires exactly one tip description among the laid-out rows, so only the
        // expanded group may contribute one.
        val text = (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { it.findViewById<TextView>(R.id.tip_description) }.single()
        assertEquals("Turn off GPS", text.text)
        text.performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, target(a))
        click(a, R.id.returntosettings_tips)
        assertTrue(a.isFinishing)
    }

    @Test
    fun dumbSettingsShortcutsAndIntroShownOnce() {
        // The intro dialog appears during the first startup, and the flag is already false before
        // the dialog is answered.
        val a = start(DumbSettingsActivity::class.java)
        assertEquals(app.getString(R.string.dumb_settings_intro), message())
        assertFalse(prefs.getBoolean("isFirstLaunchDumbSettings", true))
        button(AlertDialog.BUTTON_POSITIVE)
        val rows = listOf(R.id.tvLocationSettings to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            R.id.tvAccessibilitySettings to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            R.id.tvDataUsageSettings to Settings.ACTION_DATA_USAGE_SETTINGS,
            R.id.tvPrivacySettings to Settings.ACTION_PRIVACY_SETTINGS)
        // Each row opens one system settings screen by action, which target() reports because the
        // intents are implicit.
        for ((id, action) in rows) { click(a, id); assertEquals(action, target(a)) }
        click(a, R.id.rlDumbSettingsBack)
        assertEquals(DumbphoneSettingsActivity::class.java.name, target(a))
        // The second launch must not show a dialog. The latest dialog staying the same object
        // proves no new one was created.
        val shown = dialog()
        start(DumbSettingsActivity::class.java)
        assertSame(shown, dialog())
    }

    @Test
    fun preferencesRowsAndRatingFlow() {
        val a = start(PreferencesActivity::class.java)
        // Merely opening the screen stores the first-use time that the rating prompt is measured
        // from.
        assertTrue(prefs.contains("FirstUseTimestamp"))
        // Fresh use: the rating container is hidden, and the upgrade row is gone while unpaid.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.fragContainer).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvUpgrade).visibility)
        click(a, R.id.tvGettingStarted)
        assertEquals(PreferencesAppearanceActivity::class.java.name, target(a))
        click(a, R.id.tvOrderPaper)
        assertEquals(PreferencesFunctionalityActivity::class.java.name, target(a))

        // a month of use brings the rating prompt; giving a rating asks the real review library
        // (no store here: it fails with PLAY_STORE_NOT_FOUND) and the prompt is not offered again
        prefs.edit().putLong("FirstUseTimestamp", System.currentTimeMillis() - Duration.ofDays(31).toMillis()).commit()
        val b = start(PreferencesActivity::class.java)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.fragContainer).visibility)
        click(b, R.id.fragContainer)
        // Agreeing marks the flow complete even though the review request fails without a store.
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("reviewFlowCompleted", false))
        assertEquals(View.INVISIBLE, b.findViewById<View>(R.id.fragContainer).visibility)
        // A new instance also hides the prompt, so the completion flag is what suppresses it, not
        // state in the first instance.
        assertEquals(View.INVISIBLE, start(PreferencesActivity::class.java).findViewById<View>(R.id.fragContainer).visibility)
        click(b, R.id.rlWarning)
        assertEquals(DumbphoneSettingsActivity::class.java.name, target(b))
        assertTrue(b.isFinishing)
    }

    @Test
    fun ratingPromptAfterPurchaseAndUpgradeStatus() {
        paid()
        // Paid with a purchase eight days back: the prompt shows even though this test never
        // back-dates FirstUseTimestamp.
        prefs.edit().putLong("PurchaseTimestamp", System.currentTimeMillis() - Duration.ofDays(8).toMillis()).commit()
        val a = start(PreferencesActivity::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fragContainer).visibility)
        click(a, R.id.fragContainer)
        // Declining also counts as completing the flow.
        button(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("reviewFlowCompleted", false))
        // While paid the upgrade row is visible, and it reports the full version instead of
        // offering a purchase.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvUpgrade).visibility)
        click(a, R.id.tvUpgrade)
        assertTrue(message().startsWith("You have the full version"))
    }

    @Test
    fun appearanceRowsAndSwitches() {
        val a = start(PreferencesAppearanceActivity::class.java)
        val rows = mapOf(R.id.tvColors to TextSizeActivity::class.java, R.id.tvThemes to ThemesActivity::class.java,
            R.id.tvTextFont to TextFontActivity::class.java, R.id.ivSystemUI to PreferencesActivity::class.java)
        // ivSystemUI is the back control on this screen and returns to the preferences list.
        for ((id, cls) in rows) { click(a, id); assertEquals(cls.name, target(a)) }
        click(a, R.id.switchImmersiveMode)
        assertTrue(prefs.getBoolean("ImmersiveModeEnabled", false))
        click(a, R.id.switchTextSize)
        assertTrue(prefs.getBoolean("TextSizeIsLarge", false))
        // With no stored value the battery dot switch starts checked, so the first tap turns it
        // off and stores false.
        assertTrue(a.findViewById<Switch>(R.id.switchBatteryDot).isChecked)
        click(a, R.id.switchBatteryDot)
        assertFalse(prefs.getBoolean("BatteryDotEnabled", true))
        assertEquals(app.getString(R.string.battery_dot_disabled_message), message())
    }

    @Test
    fun lockWallpaperOfferAndCacheClear() {
        val a = start(PreferencesAppearanceActivity::class.java)
        // (setting the wallpaper is not run: Robolectric's WallpaperManager fails on SDK 35)
        click(a, R.id.tvExtras)
        // The confirmation is declined, so the wallpaper code is never reached.
        assertEquals(app.getString(R.string.about_phone_message), message())
        button(AlertDialog.BUTTON_NEGATIVE)

        // A cache file and a non-zero count give the clear action something observable to remove.
        val junk = java.io.File(a.cacheDir, "junk").apply { writeText("x") }
        prefs.edit().putInt("AppsAdded", 9).commit()
        click(a, R.id.tvFonts)
        button(AlertDialog.BUTTON_POSITIVE)
        assertFalse(junk.exists())
        // Reading with default -1 proves the count was written as 0, not removed.
        assertEquals(0, prefs.getInt("AppsAdded", -1))
        assertTrue(a.isFinishing)
    }

    @Test
    fun outlineToggleIsPaidOnly() {
        paid(false)
        val a = start(PreferencesAppearanceActivity::class.java)
        // Unpaid: the outline row is dimmed and a tap shows the upgrade dialog without writing
        // outlineEnabled.
        assertEquals(0.5f, a.findViewById<View>(R.id.tvSquares).alpha)
        click(a, R.id.tvSquares)
        assertEquals(app.getString(R.string.nosupport_description_notification_filter), message())
        assertFalse(prefs.contains("outlineEnabled"))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PurchaseOptionsActivity::class.java.name, target(a))

        paid()
        val b = start(PreferencesAppearanceActivity::class.java)
        click(b, R.id.tvSquares)
        // Read with default true, so this passes only if false was actually stored. It is the
        // first tap while paid.
        assertFalse(prefs.getBoolean("outlineEnabled", true))
        // The page name is stored so the slot menu's settings icon can return here, and the screen
        // hands control to the slot menu.
        assertEquals("SquaresActivity", prefs.getString("lastSettingPage", null))
        assertEquals(MiddleMenuActivity::class.java.name, target(b))
    }

    @Test
    fun textSizeChoiceReachesTheMenus() {
        val a = start(TextSizeActivity::class.java)
        click(a, R.id.giga_container)
        assertEquals("Giga", prefs.getString("TextSizePreferenceKey", null))
        assertEquals("TextSizeActivity", prefs.getString("lastSettingPage", null))
        // The expiry is set in the future and opens the window in which the slot menu's settings
        // icon returns to this page.
        assertTrue(prefs.getLong("timerExpiryTime", 0) > System.currentTimeMillis())
        assertEquals(MainActivity::class.java.name, target(a))
        val b = start(TextSizeActivity::class.java)
        click(b, R.id.returntosettings)
        assertEquals(PreferencesAppearanceActivity::class.java.name, target(b))
    }

    @Test
    fun fontChoiceIsPaidOnly() {
        // No hasPurchased is written in this test, so serif is refused first.
        val a = start(TextFontActivity::class.java)
        click(a, R.id.serif_container)
        assertEquals(app.getString(R.string.message_unlock_all_functionality), message())
        assertFalse(prefs.contains("fontPreferenceKey"))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PurchaseOptionsActivity::class.java.name, target(a))

        paid()
        val b = start(TextFontActivity::class.java)
        click(b, R.id.serif_container)
        assertEquals("serif", prefs.getString("fontPreferenceKey", null))
        assertEquals("TextFontActivity", prefs.getString("lastSettingPage", null))
        assertEquals(MainActivity::class.java.name, target(b))
        val c = start(TextFontActivity::class.java)
        click(c, R.id.returntosettings_font)
        assertEquals(PreferencesAppearanceActivity::class.java.name, target(c))
    }

    private fun functionality() = start(PreferencesFunctionalityActivity::class.java)
    /**
     * Replaces the whole enabled-services list with BlockingService's flattened component name, so
     * the app sees its accessibility service as on.
     */
    private fun enableBlockingService() = Settings.Secure.putString(app.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, BlockingService::class.java).flattenToString())

    // The app's own System.currentTimeMillis() follows the looper clock only where Robolectric
    // instruments the app's classes.
    @Test @Config(instrumentedPackages = ["app.", "com.belvirio."])
    fun appTimerTurnsOnWithATapAndOffOnlyAfterAHold() {
        // The switch is driven through touch events because its on and off behaviour depends on
        // how long it is held.
        val a = functionality()
        val sw = a.findViewById<Switch>(R.id.switchAppTimer)
        // without the accessibility service a tap offers its settings
        touch(sw, MotionEvent.ACTION_DOWN); touch(sw, MotionEvent.ACTION_UP)
        assertFalse(sw.isChecked)
        assertEquals(app.getString(R.string.accessibility_needed_for_timer), message())
        button(AlertDialog.BUTTON_POSITIVE)
        // Captures the settings intent with its request code, so the same pair can be fed back
        // through receiveResult.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, req.intent.action)
        assertEquals(52, req.requestCode)
        // turned on there: back here the switch follows
        enableBlockingService()
        // Before the result is delivered the service is marked enabled, so the re-check on return
        // finds it on.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        // Advancing 300 ms lets any delayed re-check posted on return run before the switch is
        // read.
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(sw.isChecked)
        assertTrue(prefs.getBoolean("AppTimerEnabled", false))
        // a short hold keeps it on
        touch(sw, MotionEvent.ACTION_DOWN); touch(sw, MotionEvent.ACTION_UP)
        assertTrue(sw.isChecked)
        assertEquals(app.getString(R.string.hold_to_turn_off_timer), message())
        // a 20 second hold turns it off
        touch(sw, MotionEvent.ACTION_DOWN)
        // 21 s passes the 20 s hold with a second to spare. Because the packages are instrumented,
        // the app's clock follows idleFor.
        looper.idleFor(Duration.ofSeconds(21))
        assertFalse(sw.isChecked)
        assertFalse(prefs.getBoolean("AppTimerEnabled", true))
        assertEquals(app.getString(R.string.app_blocking_disabled_hold), ShadowToast.getTextOfLatestToast())
        // Releasing after the timer has already turned the switch off does not turn it back on.
        touch(sw, MotionEvent.ACTION_UP)
        assertFalse(sw.isChecked)
        // Since the service is still enabled, a plain tap turns the timer back on without a
        // dialog.
        touch(sw, MotionEvent.ACTION_DOWN); touch(sw, MotionEvent.ACTION_UP)
        assertTrue(sw.isChecked && prefs.getBoolean("AppTimerEnabled", false))
    }

    @Test
    fun paidSwitchesOfferTheUpgradeWhenUnpaid() {
        val a = functionality()
        for ((id, text) in listOf(R.id.switchDoubleTapLock to R.string.double_tap_disclosure,
                R.id.switchBrightness to R.string.brightness_disclosure,
                R.id.switchAccountabilityCounter to R.string.accountability_counter_disclosure)) {
            // Each unpaid tap leaves its switch off and shows that feature's disclosure. Only the
            // last disclosure is answered below.
            click(a, id)
            assertFalse(a.findViewById<Switch>(id).isChecked)
            assertEquals(app.getString(text), message())
        }
        // Neither setting was stored by the refused taps.
        assertFalse(prefs.getBoolean("DoubleTapToLockEnabled", false))
        assertFalse(prefs.getBoolean("AccountabilityCounterEnabled", false))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PurchaseOptionsActivity::class.java.name, target(a))
    }

    @Test
    fun paidSwitchesStoreTheirSetting() {
        paid()
        val a = functionality()
        click(a, R.id.switchDoubleTapLock)
        assertTrue(prefs.getBoolean("DoubleTapToLockEnabled", false))
        assertEquals(app.getString(R.string.double_tap_info), message())
        click(a, R.id.switchAccountabilityCounter)
        assertTrue(prefs.getBoolean("AccountabilityCounterEnabled", false))
        // Turning the counter on creates at least one key with the openMiddleMenuCounter_ prefix.
        // The test checks only the prefix, not the suffix.
        assertTrue(prefs.all.keys.any { it.startsWith("openMiddleMenuCounter_") })
        // Dismissing the first dialog chains a follow-up dialog, which the next assertion reads.
        dialog().dismiss(); looper.idle()
        assertEquals(app.getString(R.string.accountability_counter_followup), message())
        // A second tap turns the counter off and shows the accessibility dialog instead of the
        // disclosure.
        click(a, R.id.switchAccountabilityCounter)
        assertFalse(prefs.getBoolean("AccountabilityCounterEnabled", true))
        assertEquals(app.getString(R.string.accessibility_dialog_message), message())
        click(a, R.id.switchBrightness)
        assertTrue(prefs.getBoolean("BrightnessControlEnabled", false))
    }

    @Test
    fun brightnessAsksForTheWriteSettingsPermission() {
        paid()
        // The write-settings app op is set to errored, so the app sees the permission as missing.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val a = functionality()
        val sw = a.findViewById<Switch>(R.id.switchBrightness)
        sw.performClick(); looper.idle()
        assertEquals(app.getString(R.string.enable_brightness_popup_message), message())
        // Declining leaves the switch unchecked and stores nothing.
        button(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(sw.isChecked)
        assertFalse(prefs.getBoolean("BrightnessControlEnabled", false))
        sw.performClick(); looper.idle()
        button(AlertDialog.BUTTON_POSITIVE)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, req.intent.action)
        assertEquals(54, req.requestCode)
        // granted in the system screen: the switch follows once the result comes back
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(sw.isChecked)
        assertTrue(prefs.getBoolean("BrightnessControlEnabled", false))
    }

    @Test
    fun notificationFilterAsksForEachPermissionInTurn() {
        val a = functionality()
        val sw = a.findViewById<Switch>(R.id.switchNotificationFilter)
        sw.performClick(); looper.idle()
        // While the runtime notification permission is missing, the first tap only requests it
        // with request code 55 and leaves the switch off.
        assertEquals(55, shadowOf(a).lastRequestedPermission.requestCode)
        assertFalse(sw.isChecked)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result callback is invoked by hand with 0, which is
        // PackageManager.PERMISSION_GRANTED. The next step is then asking for notification
        // listener access.
        a.onRequestPermissionsResult(55, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        looper.idle()
        assertFalse(sw.isChecked)
        assertEquals(app.getString(R.string.notification_access_dialog_message), message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, target(a))

        // Lists NotificationFilterService as an enabled listener, so the next tap passes both
        // checks.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationFilterService::class.java).flattenToString())
        sw.performClick(); looper.idle()
        assertTrue(prefs.getBoolean("NotificationFilterEnabled", false))
        // Turning the filter on opens app selection in first-time mode. A further tap turns it off
        // with a warning.
        val select = next(a)
        assertEquals(SelectNotificationFilterActivity::class.java.name, select.component?.className)
        assertTrue(select.getBooleanExtra("firstTimeSetup", false))
        sw.performClick(); looper.idle()
        assertFalse(prefs.getBoolean("NotificationFilterEnabled", true))
        assertEquals(app.getString(R.string.disabling_notification_filter_warning), message())
    }

    @Test @Config(instrumentedPackages = ["app.", "com.belvirio."])
    fun holdTimeRaisesAtOnceAndLowersOnlyAfterAHold() {
        val a = functionality()
        val row = a.findViewById<TextView>(R.id.tvHoldTime)
        // The row starts at the 20 s default.
        assertEquals("Hold time: 20 sec", row.text.toString())
        // Opening the row shows a dialog whose positive button leads to a list of durations. index
        // picks one entry: 2 is "1 min" (60) and 0 is "2 sec" (2).
        fun choose(index: Int) {
            click(a, R.id.tvHoldTime)
            button(AlertDialog.BUTTON_POSITIVE)
            shadowOf(dialog()).clickOnItem(index); looper.idle()
        }
        choose(2)
        // Raising the hold time asks for confirmation and applies 60 as soon as the change is
        // accepted.
        assertEquals(app.getString(R.string.hold_time_confirm_higher, "1 min"), message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(60, prefs.getInt("HoldTime", 0))
        assertEquals("Hold time: 1 min", row.text.toString())

        choose(0)
        val confirm = dialog()
        val change = confirm.getButton(AlertDialog.BUTTON_POSITIVE)
        // For a lower value a plain click on the change button leaves 60 stored.
        change.performClick(); looper.idle()
        assertEquals(60, prefs.getInt("HoldTime", 0))
        // Pressing the same button and advancing 21 s on the looper clock applies 2 and closes the
        // dialog, with no up event needed.
        touch(change, MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofSeconds(21))
        assertEquals(2, prefs.getInt("HoldTime", 0))
        assertEquals("Hold time: 2 sec", row.text.toString())
        assertFalse(confirm.isShowing)
    }

    @Test
    fun functionalityRowsAndReset() {
        val a = functionality()
        val rows = mapOf(R.id.returntopreferences to PreferencesActivity::class.java,
            R.id.tvFunctionalityTextSize to TextSizeActivity::class.java, R.id.tvFunctionalityThemes to ThemesActivity::class.java,
            R.id.tvFunctionalityTextFont to TextFontActivity::class.java,
            R.id.tvWelcome to WelcomeActivity::class.java)
        for ((id, cls) in rows) { click(a, id); assertEquals(cls.name, target(a)) }
        prefs.edit().putInt("AppsAdded", 5).commit()
        click(a, R.id.tvResetLauncher)
        button(AlertDialog.BUTTON_POSITIVE)
        // Reset writes the count as 0 rather than removing it, as the -1 default shows, then
        // finishes the screen.
        assertEquals(0, prefs.getInt("AppsAdded", -1))
        assertTrue(a.isFinishing)
    }

    /**
     * The theme is kept in the package's default preferences file, not in "AppPrefs".
     */
    private val themePrefs get() = app.getSharedPreferences("com.belvirio.dumbphonelauncher_preferences", Context.MODE_PRIVATE)

    @Test
    fun themeChoiceIsSavedAndRecolorsScreensOnReturn() {
        // The controller is kept so this exact instance can be paused and resumed after the theme
        // changes.
        val appearance = ctl(PreferencesAppearanceActivity::class.java)
        val before = appearance.get()
        // With no stored theme the screen uses the Custom style.
        assertEquals(R.style.Theme_Dumbphone_Custom, before.themeId)
        val a = start(ThemesActivity::class.java)
        click(a, R.id.dune_container)
        // The stored value is the style resource id itself.
        assertEquals(R.style.Theme_Dumbphone_Dune, themePrefs.getInt("theme_pref_key", 0))
        assertEquals("ThemesActivity", prefs.getString("lastSettingPage", null))
        assertEquals(MainActivity::class.java.name, target(a))
        assertTrue(a.isFinishing)
        // On resume the screen compares its theme with the stored one and recreates when they
        // differ, so the controller now holds a new instance with the Dune style.
        appearance.pause().resume(); looper.idle()
        assertNotSame(before, appearance.get())
        assertEquals(R.style.Theme_Dumbphone_Dune, appearance.get().themeId)
        // no change, no recreate
        val now = appearance.get()
        // With the stored theme unchanged, a second resume keeps the same instance.
        appearance.pause().resume(); looper.idle()
        assertSame(now, appearance.get())
    }

    @Test
    fun themesUnpaidAndCustomTheme() {
        paid(false)
        val a = start(ThemesActivity::class.java)
        click(a, R.id.skyline_container)
        assertEquals(app.getString(R.string.message_unlock_all_functionality), message())
        // The refused choice writes no theme key at all.
        assertFalse(themePrefs.contains("theme_pref_key"))

        paid()
        val b = start(ThemesActivity::class.java)
        click(b, R.id.custom_container)
        // Choosing Custom stores it at once and shows a prompt about picking a background.
        // Declining the prompt still continues to MainActivity.
        assertEquals(R.style.Theme_Dumbphone_Custom, themePrefs.getInt("theme_pref_key", 0))
        assertEquals(app.getString(R.string.message_select_app_to_change_background_color), message())
        button(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, target(b))
        val c = start(ThemesActivity::class.java)
        click(c, R.id.returntosettings_themes)
        assertEquals(PreferencesAppearanceActivity::class.java.name, target(c))
    }
}
