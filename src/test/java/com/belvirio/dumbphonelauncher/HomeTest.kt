/*
 * Drives the home screen MainActivity and the screens it leads to under Robolectric. Each test
 * feeds it touches, key events, broadcasts and preference values, then checks which activity it
 * starts, which dialog or toast it shows, or which preference it writes. Hold thresholds, hints,
 * hint timeouts and the charging animation advance only as tests move the main looper with idle.
 * AppPrefs holds the feature switches and state, and AppPreferences holds the clock, phone and
 * messaging apps the user chose. Packages with intent filters are faked through the shadow package
 * manager so resolver lookups and choosers see them.
 */
package com.belvirio.dumbphonelauncher

import android.app.*
import android.app.admin.DevicePolicyManager
import android.content.*
import android.content.pm.*
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.AlarmClock
import android.provider.Settings
import android.text.Spanned
import android.view.*
import android.widget.*
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.AddInstalledAppTask
import app.launcher.AppManager
import com.belvirio.dumbphonelauncher.applisting.*
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.menu.*
import com.belvirio.dumbphonelauncher.other.*
import com.belvirio.dumbphonelauncher.welcome.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * The user's chosen app for each role: selectedClockApp, selectedPhoneApp and
     * selectedMessagingApp.
     */
    private val choices get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs MainActivity through resume, then idles once so work posted during startup, such as
     * resume dialogs, has already run.
     */
    private fun home(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Every package gets a launcher activity. Any extra filters go on that same activity, so one
     * component also answers dial, alarm or SMS intents.
     */
    private fun installApp(pkg: String, vararg filters: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
        })
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        filters.forEach { pm.addIntentFilterForActivity(c, it) }
    }

    /**
     * Always adds CATEGORY_DEFAULT, which implicit startActivity calls need in order to match,
     * plus the given category and an optional data scheme.
     */
    private fun filter(action: String, scheme: String? = null, category: String = Intent.CATEGORY_DEFAULT) =
        IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(category); scheme?.let { addDataScheme(it) } }

    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    /**
     * Press, wait ms of looper time, release. The menu tests choose between a tap and a hold
     * through ms alone.
     */
    private fun hold(view: View, ms: Long) {
        touch(view, MotionEvent.ACTION_DOWN); idle(ms); touch(view, MotionEvent.ACTION_UP)
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Clicks a button on the newest dialog, then idles so the button's follow-up work has run.
     */
    private fun press(which: Int) { latestDialog().getButton(which).performClick(); idle() }

    /**
     * Consumes the next activity started from a. Returns null if there is none.
     */
    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity

    private fun assertOpened(a: MainActivity, screen: KClass<*>) = assertEquals(screen.java.name, started(a)?.component?.className)

    @Test
    fun firstStartGoesThroughWelcomeToHomeAndSecondStartGoesStraightHome() {
        // The app's launcher entry resolves to WelcomeActivity, not to home.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        val button = welcome.findViewById<Button>(R.id.setDefaultButton)
        // The first click reveals the long text and turns immersive mode on, while isFirstLaunch
        // is still true. The second click opens home, finishes the welcome screen and clears
        // isFirstLaunch.
        button.performClick()
        assertEquals(View.VISIBLE, welcome.findViewById<TextView>(R.id.welcomeLongText).visibility)
        assertTrue(prefs.getBoolean("isFirstLaunch", true))
        assertTrue(prefs.getBoolean("ImmersiveModeEnabled", false))
        button.performClick()
        val home = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(welcome.isFinishing)
        assertFalse(prefs.getBoolean("isFirstLaunch", true))
        home(home)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Once isFirstLaunch is false, a new launch goes straight to home and finishes.
        val again = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun clockFormatsFollowTheSystemSettingAndTheClockLongPress() {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        val main = home()
        // Requires the whole clock text to match format, not just a part of it.
        fun shows(format: String) = assertTrue(main.clockTextView.text.toString().matches(Regex(format)))
        shows("\\d{1,2}:\\d\\d")
        // Under the 12-hour setting, a long press turns ShowAmPm on. The time gains a marker, and
        // the text carries exactly one span.
        main.clockTextView.performLongClick()
        assertTrue(prefs.getBoolean("ShowAmPm", false))
        shows("\\d{1,2}:\\d\\d \\S+")
        val text = main.clockTextView.text
        assertEquals(1, (text as Spanned).getSpans(0, text.length, Any::class.java).size)

        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        // Under the 24-hour setting, the first long press leaves alternate24HourClock false with a
        // one- or two-digit hour. The next long press switches to the two-digit HH:mm form.
        main.clockTextView.performLongClick()
        assertFalse(main.alternate24HourClock)
        shows("\\d{1,2}:\\d\\d")
        main.clockTextView.performLongClick()
        shows("\\d\\d:\\d\\d")
    }

    @Test
    fun clockTapOpensTheClockAppOrLetsTheUserChooseOne() {
        val main = home()
        main.clockTextView.performClick()
        // With no alarm app, a tap toasts; with one, it opens that app directly; with two, it
        // shows a two-entry chooser. The chooser saves selectedClockApp, and later taps go
        // straight to that app.
        assertEquals(main.getString(R.string.no_clock_app), ShadowToast.getTextOfLatestToast())
        installApp("com.clock.one", filter(AlarmClock.ACTION_SHOW_ALARMS))
        main.clockTextView.performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started(main).action)
        installApp("com.clock.two", filter(AlarmClock.ACTION_SHOW_ALARMS))
        main.clockTextView.performClick()
        assertEquals(2, latestDialog().listView.adapter.count)
        shadowOf(latestDialog()).clickOnItem(1)
        val chosen = choices.getString("selectedClockApp", null)!!
        main.clockTextView.performClick()
        assertEquals(chosen, started(main).component!!.packageName)
    }

    @Test
    fun batteryBroadcastsMoveAndColourTheDotAndChargingShowsTheLine() {
        val main = home()
        // Sends a battery broadcast with scale 100. Status 3 is discharging and status 2 is
        // charging, as BatteryManager numbers them.
        fun battery(level: Int, status: Int = 3) {
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status))
            idle()
        }
        battery(50)
        assertEquals(View.VISIBLE, main.batteryDot.visibility)
        // Level 50 of scale 100 puts the dot at horizontal bias 0.5.
        assertEquals(0.5f, (main.batteryDot.layoutParams as ConstraintLayout.LayoutParams).horizontalBias)
        assertFalse(main.batteryLow || main.batteryVeryLow || main.batteryCritical)
        // Only one warning flag is set at a time: level 10 is low, 5 is very low and 1 is
        // critical.
        battery(10); assertTrue(main.batteryLow && !main.batteryVeryLow)
        battery(5); assertTrue(main.batteryVeryLow && !main.batteryLow && !main.batteryCritical)
        battery(1); assertTrue(main.batteryCritical && !main.batteryVeryLow)

        battery(40, status = 2)
        assertTrue(main.isCharging)
        idle(400)
        assertEquals(View.VISIBLE, main.chargingDot.visibility)
        assertEquals(View.VISIBLE, main.chargingLine.visibility)
        // After 400 ms of the charging animation, the line spans level/scale of the screen width,
        // i.e. 40/100 × widthPixels.
        assertEquals((main.resources.displayMetrics.widthPixels * 0.4f).toInt(), main.chargingLine.layoutParams.width)
        // A discharging status stops the animation at once, and the line is hidden within 2 s.
        battery(40)
        assertFalse(main.isCharging || main.chargingAnimationRunning)
        idle(2000)
        assertEquals(View.INVISIBLE, main.chargingLine.visibility)

        prefs.edit().putBoolean("BatteryDotEnabled", false).apply()
        // With BatteryDotEnabled off, the next battery broadcast hides the dot.
        battery(40)
        idle(2000)
        assertEquals(View.INVISIBLE, main.batteryDot.visibility)
    }

    @Test
    fun phoneButtonDialsAndItsLongPressChoosesThePhoneApp() {
        val main = home()
        // With no dialer a tap toasts, and with one dialer it sends ACTION_DIAL. A long press
        // opens a chooser whose pick is saved as selectedPhoneApp and used by later taps.
        main.phoneButton.performClick()
        assertEquals("No phone application found.", ShadowToast.getTextOfLatestToast())
        installApp("com.dialer.one", filter(Intent.ACTION_DIAL))
        main.phoneButton.performClick()
        assertEquals(Intent.ACTION_DIAL, started(main).action)
        installApp("com.dialer.two", filter(Intent.ACTION_DIAL))
        main.phoneButton.performLongClick()
        shadowOf(latestDialog()).clickOnItem(1)
        val chosen = choices.getString("selectedPhoneApp", null)!!
        main.phoneButton.performClick()
        assertEquals(chosen, started(main).component!!.packageName)
    }

    @Test
    fun messagesButtonOpensTheSmsAppAndItsLongPressLeavesOutChatApps() {
        val main = home()
        // With no messaging app, a tap shows messaging_toast and a long press shows a different
        // toast.
        main.messagesButton.performClick()
        assertEquals(main.getString(R.string.messaging_toast), ShadowToast.getTextOfLatestToast())
        main.messagesButton.performLongClick()
        assertEquals("No suitable messaging apps found. Please install one.", ShadowToast.getTextOfLatestToast())
        // Three apps answer smsto, but the long-press chooser is expected to list only two of
        // them. A plain tap goes through CATEGORY_APP_MESSAGING, which only com.sms.one declares.
        installApp("com.whatsapp", filter(Intent.ACTION_SENDTO, "smsto"))
        installApp("com.sms.one", filter(Intent.ACTION_SENDTO, "smsto"), filter(Intent.ACTION_MAIN, category = Intent.CATEGORY_APP_MESSAGING))
        installApp("com.sms.two", filter(Intent.ACTION_SENDTO, "smsto"))
        main.messagesButton.performClick()
        assertTrue(started(main).hasCategory(Intent.CATEGORY_APP_MESSAGING))
        main.messagesButton.performLongClick()
        assertEquals(2, latestDialog().listView.adapter.count)
        shadowOf(latestDialog()).clickOnItem(1)
        val chosen = choices.getString("selectedMessagingApp", null)!!
        main.messagesButton.performClick()
        assertEquals(chosen, started(main).component!!.packageName)
    }

    @Test
    fun menuButtonTapHoldAndLongHoldOpenTheirScreensWithHints() {
        var main = home()
        var menu = main.buttonOpenAppDrawer
        // A 100 ms tap opens MiddleMenuActivity and counts up openMiddleMenuCounter. A 1 s hold
        // opens SecondMiddleMenuActivity.
        hold(menu, 100)
        assertOpened(main, MiddleMenuActivity::class)
        assertEquals(1, prefs.getInt("openMiddleMenuCounter", 0))
        hold(menu, 1000)
        assertOpened(main, SecondMiddleMenuActivity::class)

        // Still holding: at 2 s a hint names the app list, at 8 s it turns into the reminder, and
        // at 20 s the app list opens while the finger is still down. The release then only hides
        // the hint.
        touch(menu, MotionEvent.ACTION_DOWN)
        idle(2000)
        assertEquals(main.getString(R.string.keep_holding_to_open, main.getString(R.string.label_app_list)), main.hintText.text.toString())
        assertEquals(View.VISIBLE, main.hintText.visibility)
        idle(6000)
        assertEquals(main.getString(R.string.keep_holding_reminder), main.hintText.text.toString())
        idle(12000)
        assertOpened(main, AppListActivity::class)
        touch(menu, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, main.hintText.visibility)
        assertNull(shadowOf(main).nextStartedActivity)

        // Home pressed during a hold drops it.
        touch(menu, MotionEvent.ACTION_DOWN)
        idle(2000)
        // Delivered while the hold is in progress, this broadcast cancels the pending hint and
        // open.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        idle(20000)
        assertEquals(View.GONE, main.hintText.visibility)
        assertNull(shadowOf(main).nextStartedActivity)
        // So does a cancelled press.
        touch(menu, MotionEvent.ACTION_DOWN)
        touch(menu, MotionEvent.ACTION_CANCEL)
        idle(20000)
        assertEquals(View.GONE, main.hintText.visibility)
        assertNull(shadowOf(main).nextStartedActivity)

        // The hold time setting (seconds) and the app timer choose what a full hold opens.
        prefs.edit().putInt("HoldTime", 2).apply()
        main = home()
        menu = main.buttonOpenAppDrawer
        prefs.edit().putBoolean("AppTimerEnabled", true).apply()
        touch(menu, MotionEvent.ACTION_DOWN)
        idle(2000)
        val timer = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectAppTimerActivity::class.java.name, timer.intent.component!!.className)
        assertEquals(321, timer.requestCode)
        shadowOf(main).receiveResult(timer.intent, Activity.RESULT_OK, Intent())
        assertOpened(main, AppListActivity::class)
    }

    @Test
    fun dumbModeMenuButtonPicksOpensAndLeavesTheOneApp() {
        installApp("com.only.app")
        prefs.edit().putBoolean("isDumbMode", true).apply()
        // The dumbModeJustActivated extra shows the exit hint, which is gone by 10 s.
        val main = home(Intent(app, MainActivity::class.java).putExtra("dumbModeJustActivated", true))
        assertEquals(main.getString(R.string.dumb_mode_exit_hint), main.holdMessageText.text.toString())
        assertEquals(View.VISIBLE, main.holdMessageText.visibility)
        idle(10000)
        assertEquals(View.GONE, main.holdMessageText.visibility)

        // With no app chosen, a tap asks first. Yes starts SelectAppDrawerActivity for a result,
        // and the selectedAppPackageName it returns is saved as dumbModeSelectedApp.
        hold(main.buttonOpenAppDrawer, 100)
        press(AlertDialog.BUTTON_POSITIVE)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectAppDrawerActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("selectedAppPackageName", "com.only.app"))
        assertEquals("com.only.app", prefs.getString("dumbModeSelectedApp", null))
        // Once an app is chosen, a tap launches it directly.
        hold(main.buttonOpenAppDrawer, 100)
        assertEquals("com.only.app", started(main).component!!.packageName)

        // A 20 s hold leaves dumb mode, clears both keys and toasts.
        hold(main.buttonOpenAppDrawer, 20000)
        assertFalse(prefs.getBoolean("isDumbMode", true))
        assertNull(prefs.getString("dumbModeSelectedApp", null))
        assertEquals("Exited Dumb Mode", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blockModeKeepsTheMenuShutUntilHomeOpensNormally() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // A block_mode intent makes a tap show the options_unavailable dialog and start nothing. A
        // later plain intent brings the menu back.
        screen.newIntent(Intent(app, MainActivity::class.java).putExtra("block_mode", true))
        hold(main.buttonOpenAppDrawer, 100)
        idle()
        assertEquals(main.getString(R.string.options_unavailable), shadowOf(latestDialog()).message.toString())
        assertNull(started(main))
        screen.newIntent(Intent(app, MainActivity::class.java))
        hold(main.buttonOpenAppDrawer, 100)
        assertOpened(main, MiddleMenuActivity::class)
    }

    @Test
    fun doubleTapLocksThroughDeviceAdminAndSingleTapHints() {
        val main = home()
        val root = main.findViewById<View>(R.id.mainRoot)
        fun tap() { touch(root, MotionEvent.ACTION_DOWN); idle(50); touch(root, MotionEvent.ACTION_UP) }
        // Two taps 100 ms apart do nothing while DoubleTapToLockEnabled is off.
        tap(); idle(100); tap(); idle(400)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        prefs.edit().putBoolean("DoubleTapToLockEnabled", true).apply()
        // A 600 ms press does not count as a tap, so no hint appears.
        touch(root, MotionEvent.ACTION_DOWN); idle(600); touch(root, MotionEvent.ACTION_UP); idle(400)
        assertEquals(View.GONE, main.hintText.visibility)

        // A lone tap shows the double-tap hint, which is gone within 5 s.
        tap(); idle(400)
        assertEquals(main.getString(R.string.double_tap_to_lock_hint), main.hintText.text.toString())
        idle(5000)
        assertEquals(View.GONE, main.hintText.visibility)

        // With no active admin, a double tap asks for device admin with request code 22, and
        // RESULT_OK toasts that it is enabled. Once an admin is active, the same double tap locks
        // the keyguard.
        tap(); idle(100); tap(); idle(400)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(22, request.requestCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(main.getString(R.string.device_admin_enabled), ShadowToast.getTextOfLatestToast())

        shadowOf(main.devicePolicyManager).setActiveAdmin(ComponentName(app, DeviceAdmin::class.java))
        tap(); idle(100); tap(); idle(400)
        assertTrue((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked)
    }

    @Test
    fun appearanceResetOnScreenOnShowsTheResetDialogAtHome() {
        val main = home()
        prefs.edit().putString("fontPreferenceKey", "serif").apply()
        // On screen-on, AppearanceTestingService resets fontPreferenceKey to default_font and
        // stops itself. Home then shows the reset dialog, whose yes opens PurchaseOptionsActivity.
        val service = Robolectric.buildService(AppearanceTestingService::class.java).create().get()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals("default_font", prefs.getString("fontPreferenceKey", null))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(main.getString(R.string.reset_defaults_message), shadowOf(latestDialog()).message.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertOpened(main, PurchaseOptionsActivity::class)
    }

    @Test
    fun aNewlyInstalledAppIsOfferedForTheListWhenHomeResumes() {
        installApp("com.new.one")
        // Runs the task body directly to queue the package. Starting home consumes the queue,
        // leaving NewAppInstalled false and an empty name list, and offers the app. Yes saves it
        // as selected.
        AddInstalledAppTask(app, "com.new.one", null).invokeSuspend(Unit)
        idle()
        home()
        assertFalse(prefs.getBoolean("NewAppInstalled", true))
        assertEquals("", prefs.getString("NewAppPackageNames", null))
        assertTrue(shadowOf(latestDialog()).message.toString().contains("com.new.one"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(AppManager.readSavedApps(app).first { it.packageName == "com.new.one" }.isSelected)
    }

    @Test
    fun appsInstalledWhileHomeExistsAreOfferedOnceEachAtHome() {
        resetAppStore()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        fun add(pkg: String) {
            installApp(pkg)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:$pkg")))
            // Waits until the receiver has queued pkg in NewAppPackageNames.
            idleUntil { prefs.getString("NewAppPackageNames", "")!!.contains(pkg) }
        }
        add("com.new.one")
        home.pause().stop()
        // Behind home: the app list open while the filter service runs.
        Robolectric.buildService(com.belvirio.dumbphonelauncher.notification.NotificationFilterService::class.java).create()
        val list = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        // The app list starts with the one app already added and picks up later installs and
        // removals while home is stopped.
        idleUntil { list.allApps.size == 1 }
        add("com.new.two")
        idleUntil { list.allApps.any { it.packageName == "com.new.two" } }
        add("com.gone")
        // An app added and then removed drops out of the list and gets no offer.
        uninstallApp("com.gone")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.gone")))
        idleUntil { list.allApps.none { it.packageName == "com.gone" } }
        assertEquals(listOf("com.new.one", "com.new.two"), list.allApps.map { it.packageName }.sorted())

        home.restart().resume(); idle()
        // On return, each remaining app gets its own showing dialog, in install order.
        val offers = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
        assertEquals(listOf("com.new.one", "com.new.two"), offers.map { o ->
            listOf("com.new.one", "com.new.two", "com.gone").single { shadowOf(o).message.toString().contains(it) } })
        // Accepting the first offer and declining the second saves one as selected and the other
        // as unselected.
        offers[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        offers[1].getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        val saved = AppManager.readSavedApps(app).associate { it.packageName to it.isSelected }
        assertEquals(mapOf("com.new.one" to true, "com.new.two" to false), saved)
    }

    @Test
    fun volumeKeysSetBrightnessOrSendToPreferencesAndHideTheHoldReminder() {
        prefs.edit().putBoolean("BrightnessControlEnabled", true).apply()
        val main = home()
        fun key(code: Int) = main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Volume up at 1 s into a hold sets brightness to 153. At 8 s the hint still reads
        // keep_holding_to_open, where a plain hold would show the reminder by then.
        touch(main.buttonOpenAppDrawer, MotionEvent.ACTION_DOWN)
        idle(1000)
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(153, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        idle(7000)
        assertEquals(main.getString(R.string.keep_holding_to_open, main.appLabel()), main.hintText.text.toString())

        // With WRITE_SETTINGS denied, volume down shows a dialog. Its yes opens
        // PreferencesFunctionalityActivity and turns BrightnessControlEnabled off.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        press(AlertDialog.BUTTON_POSITIVE)
        assertOpened(main, PreferencesFunctionalityActivity::class)
        assertFalse(prefs.getBoolean("BrightnessControlEnabled", true))
    }

    @Test
    fun resumeDialogsAskForUpgradeAndLostAccess() {
        // Without a purchase, the resume dialog's yes opens purchase options and finishes home.
        prefs.edit().putBoolean("hasPurchased", false).apply()
        var main = home()
        press(AlertDialog.BUTTON_POSITIVE)
        assertOpened(main, PurchaseOptionsActivity::class)
        assertTrue(main.isFinishing)

        // With the notification filter on, the resume dialog's yes starts the notification
        // listener settings for a result. With the app timer on, it opens
        // PreferencesFunctionalityActivity instead.
        prefs.edit().putBoolean("hasPurchased", true).putBoolean("NotificationFilterEnabled", true).apply()
        main = home()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).nextStartedActivityForResult.intent.action)

        prefs.edit().putBoolean("NotificationFilterEnabled", false).putBoolean("AppTimerEnabled", true).apply()
        main = home()
        press(AlertDialog.BUTTON_POSITIVE)
        assertOpened(main, PreferencesFunctionalityActivity::class)

        prefs.edit().putBoolean("AppTimerEnabled", false).apply()
        // With MainActivity removed from the package manager, the resume dialog's yes opens the
        // home settings screen and homeSettingsDialogShowing ends up false.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, MainActivity::class.java))
        main = home()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("android.settings.HOME_SETTINGS", started(main).action)
        assertFalse(main.homeSettingsDialogShowing)
    }
}
